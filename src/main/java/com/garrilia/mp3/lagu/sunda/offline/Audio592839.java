/*
 * Shows a list of audio tracks with play, pause, seek, previous, next, shuffle and repeat
 * controls, while playback runs in AudioService, bound in onStart and driven by direct calls and
 * service intents. State, position and now-playing text return as local broadcasts to
 * AudioServiceReceiver, which acts only when the service is playing this activity's playlist. The
 * list is built from resource arrays or loaded, expanded and saved as a JSON file by
 * Audio592839_PlaylistManager, whose broadcasts feed onPlaylistReady and syncPlaylistState.
 * Shuffle and repeat modes persist in shared preferences. Row context menus offer track info,
 * sharing and ringtone setting behind permission steps.
 */
package com.garrilia.mp3.lagu.sunda.offline;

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
import android.graphics.drawable.Drawable;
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the playlist rows; refreshPlaylistAdapter passes this instance twice
 * into the PlaylistAdapter constructor, so row taps arrive in onItemClick and long presses in
 * onCreateItemContextMenu.
 */
public class Audio592839 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    
    private static boolean loggingEnabled = true;

    
    /**
     * Static and so shared by every instance of this activity; isParentReachable asks it with the
     * fixed key "material" whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    
    /**
     * The three receivers below are created and registered with this manager in onStart, then
     * unregistered and set back to null in onStop, so each null check in onStart registers at most
     * one receiver of each kind per start.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    
    /**
     * Set by playerConnection when the bind completes and cleared only in onDestroy, so it can
     * still point at the service after onStop has unbound; serviceBound is the field that tells
     * whether the binding is live.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection when the cache service connects; CacheSyncTask, cachedFileExists and
     * the download context actions fall back to service intents or skip their work while it is
     * null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi trackHolder;

    
    /**
     * Row index taken from the launching intent's "AutoPlayTrack" extra, -1 meaning no autoplay;
     * refreshPlaylistAdapter or playerConnection consumes it once and sets it back to -1 so a
     * later rebind does not restart the same track.
     */
    private int autoPlayTrack = -1;

    
    /**
     * Index handed to SettingsDefaults.getBrandName for the fallback share text; onCreate fills it
     * with the default source index when it is still -1.
     */
    int brandIndex = -1;

    
    /**
     * Display rotation recorded in onCreate from the default display.
     */
    private int rotation = -1;

    
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so
     * onSaveInstanceState can store it; several branches compare it with the no_track string to
     * decide whether the title may be overwritten or cleared.
     */
    private String statusText;

    
    /**
     * Cancelled and cleared in onStop so a background cache pass does not outlive the visible
     * screen.
     */
    private CacheSyncTask cacheTask;

    
    /**
     * Remembers a ringtone request across permission dialogs, the system permission prompt and the
     * write-settings screen: the type is 1 ringtone, 2 notification, 3 alarm, the track is a
     * playlist index, and -1 in either means nothing is pending. The type is also used as the
     * permission request code, which is how onRequestPermissionsResult maps a result back to a
     * ringtone type.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    
    /**
     * The activity's playlist; onServiceConnected may replace it with the service's own instance
     * when both describe the same playlist, and onPlaylistReady replaces it with the one the
     * playlist manager loaded or expanded.
     */
    private Playlist playlist;

    
    /**
     * serviceBound is true from onServiceConnected until disconnection or onStop; serviceStarted
     * is set just before bindService in onStart or playTrackAt and guards the unbindService call
     * in onStop so an unbound connection is not released.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private boolean cacheBound;

    
    /**
     * State of the track info flow: infoTask is the running background loader,
     * pendingTrackInfoItem the row whose info it loads while dialog 3 shows progress,
     * showingTrackInfo is true while dialog 2 is up, and the trackInfo strings and scroll offset
     * are what onPrepareDialog renders and onSaveInstanceState stores across recreation.
     */
    InfoLoadTask infoTask;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    int trackInfoScrollY;
    private View trackInfoView;
    AudioItem pendingTrackInfoItem;
    /**
     * Compared with a stream uri by isNewHtml; volatile so a value written on one thread is seen
     * by the dialog code on the main thread.
     */
    volatile String lastBadHtml;

    
    /**
     * playFirstPending asks refreshPlaylistAdapter or playerConnection to start the first row; the
     * enabled flags decide which entries onCreateItemContextMenu adds, and shareMenuEnabled
     * decides whether the share action stays in the options menu.
     */
    private boolean playFirstPending;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean playlistExpandable;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    
    /**
     * blinkVisible is flipped on every blinkTimer tick. Both colors are replaced by
     * applyToolbarColors in onCreate before the controls are tinted.
     */
    private boolean blinkVisible = false;
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * progressRunning records that the refresh animation was requested before refreshMenuItem
     * existed, so onCreateOptionsMenu can start it later; needRefreshAction decides whether the
     * refresh item is kept in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean progressRunning;
    private boolean needRefreshAction;
    private int toolbarColor;
    /**
     * Created with the looper of the thread that constructs the activity; showTrackInfo and the
     * asset error path post dialog work through it.
     */
    private final Handler handler = new Handler();

    
    protected LinearLayoutManager layoutManager;
    protected RecyclerView playlistView;
    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    
    /**
     * View references looked up lazily by the set and update helpers; onStop drops titleView and
     * seekBar, and playTrackAt drops titleView, so the next use finds them again in the current
     * layout.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    
    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one
     * instead of queueing another toast.
     */
    private Toast toast = null;

    
    private boolean ringtoneEnabled = true;

    /**
     * Builds the share text for an item. It is the title, followed by whichever of album, artist
     * and year are non-empty, in brackets and separated by commas. For a remote item, the uri is
     * added after that. Example: title "Song" with album "A" and year "2000" gives "Song (A,
     * 2000)". Without a title, the text is just the uri, or empty if there is no uri. A text that
     * is not empty passes through the listening_to format.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String trackInfo = "";
        if (audioItem != null) {
            String text = audioItem.title;
            if (text != null && text.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    boolean needComma = false;
                    if (hasAlbum) {
                        text += album;
                        needComma = true;
                    }
                    if (hasArtist) {
                        text += (needComma ? ", " : "") + artist;
                        needComma = true;
                    }
                    if (hasYear) {
                        text += (needComma ? ", " : "") + year;
                    }
                    text += ")";
                }
                if (audioItem.isRemote()) {
                    text += (text.length() > 0 ? " " : "") + audioItem.uri;
                }
                trackInfo = text;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    trackInfo = audioItem.uri;
                }
            }
        }
        return trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "";
    }

    /**
     * Stores the request in the pending fields first, because the dialog buttons and
     * onRequestPermissionsResult read them later. With storage permission already granted it maps
     * type 1, 2 or 3 to the RingtoneManager type and calls setTrackAs at once; without it, it
     * either explains first in a dialog when Android says a rationale should be shown, or requests
     * directly. Example: type 2 for row 5 with permission granted calls setTrackAs(5,
     * TYPE_NOTIFICATION) and clears both pending fields.
     */
    private void handleStoragePermission(int ringtoneType, int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(Audio592839.this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio592839.this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The same listener serves both buttons of showPermissionDialog, so the
                        // choice is read from which; any answer other than OK drops the pending
                        // request.
                        switch (which) {

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is the pending ringtone type, which
                                // onRequestPermissionsResult switches on to pick the
                                // RingtoneManager type.
                                ActivityCompat.requestPermissions(Audio592839.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                break;
                            }

                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                // No rationale is needed here, so the system prompt is shown straight away with
                // the ringtone type as request code.
                ActivityCompat.requestPermissions(Audio592839.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        } else {
            switch (ringtoneType) {

                case 1: {
                    setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default: {
                    break;
                }
            }
            // Cleared after the direct path so a later permission result cannot replay this
            // request.
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMs as the
     * allowed age in milliseconds; the outcome returns as PLAYLIST_LOADED, which onPlaylistReady
     * adopts, or PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist from resources
     * instead.
     */
    private void requestPlaylistLoad(long maxAgeMs) {
        Intent intent = new Intent("com.garrilia.mp3.lagu.sunda.offline.Audio592839.PlaylistManager.action.LOAD", null, this, Audio592839_PlaylistManager.class);
        intent.putExtra("com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.FILENAME", "Audio592839_playlist.json");
        intent.putExtra("com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * Ends a track info load: the task and pending item are cleared first so the progress dialog's
     * cancel handler has nothing left to cancel and saved state no longer records a load in
     * progress. The dialog work is posted to the handler, where the progress dialog 3 is removed,
     * the info fields are filled and dialog 2 is shown for onPrepareDialog to render.
     */
    void showTrackInfo(final AudioItem audioItem, final ResolvedTrack resolvedTrack) {
        infoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String lineSep = System.getProperty("line.separator");
                    // The comparison with ResolvedTrack.empty() is by identity, so only that
                    // shared instance or null counts as no data; then the title is the item title
                    // alone and the status text stays empty, which hides that section in the
                    // dialog.
                    boolean gotInfo = resolvedTrack != null && resolvedTrack != ResolvedTrack.empty();
                    String title = audioItem.title;
                    String shoutcast = "";
                    if (gotInfo) {
                        String nowPlaying = resolvedTrack.getCurrentSong();
                        // The current song is placed two line separators below the item title; for
                        // title "Radio" and song "Song" the result is "Radio", a blank line, then
                        // "Song". With an empty current song the title stays unchanged.
                        title = (nowPlaying.length() > 0 ? title + lineSep + lineSep + nowPlaying : title);
                        // Builds the status block line by line: online or offline depending on
                        // whether online is non-zero, then current and unique listeners, peak,
                        // maximum and bitrate, each from its own format string.
                        shoutcast = getString((resolvedTrack.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        shoutcast += lineSep;
                        shoutcast += getString(R.string.metadata_current_listeners, resolvedTrack.currentListeners, resolvedTrack.uniqueListeners);
                        shoutcast += lineSep;
                        shoutcast += getString(R.string.metadata_peak_listeners, resolvedTrack.peakListeners);
                        shoutcast += lineSep;
                        shoutcast += getString(R.string.metadata_max_listeners, resolvedTrack.maxListeners);
                        shoutcast += lineSep;
                        shoutcast += getString(R.string.metadata_bitrate, resolvedTrack.bitrate);
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked, so onPrepareDialog hides those three
                    // sections; only the item's own description is shown below the title.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // Scroll is reset to the top so the new dialog does not reuse the offset saved
                    // for an earlier one.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    // True unless the URL is the one whose status page last failed.
    private boolean isNewHtml(String url) {
        // A null url also counts as not new, so in onPrepareDialog a live stream without a uri is
        // shown at once with empty resolved data instead of starting a metadata load.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Puts the seek bar back to zero and the current time to "0:00"; the seek bar is looked up
     * again when onStop has dropped the reference.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * False when the cache service is not connected or the name is null or empty; otherwise true
     * only when a file exists at the path the cache service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * Hands newPlaylist to the service while keeping the service's place in it. When the service's
     * playlist differs in content from the activity's but is the same playlist, the current index
     * is taken from the service; if that index is -1 or does not hold the service's current item,
     * the item is searched in newPlaylist first as an item and then by uri, and the index is
     * applied only if valid. When the contents differ and it is another playlist, the method
     * returns and the service keeps playing its own list.
     */
    private void syncPlaylistState(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.contentEquals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied from the service whenever the service has a
                // playlist, so the adopted list reports the same state as before the swap.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Tints the shuffle button from the mode: SEQUENTIAL sets the shuffle icon and the inactive
     * color, SHUFFLE keeps the current drawable and uses the active color, and any other value
     * sets the icon with the inactive color and returns before the shared tint step.
     */
    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton;
        shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {

                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }

                case SHUFFLE: {
                    color = activeColor;
                    break;
                }

                default: {
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist, reshuffling it when shuffle is turned on, then
     * to the service's playlist. The service list is reshuffled only when its order differs from
     * the activity's or there is no activity playlist; when both fields hold the same object, it
     * was shuffled just above and keeps that order. The mode name is then committed under
     * PLAYLIST_MODE, which loadShuffleMode reads, and a non-empty message is toasted; menu callers
     * pass null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (servicePlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleButton(shuffleMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Picks the icon and tint from the repeat mode: OFF shows the repeat icon in the inactive
     * color, ONE_TRACK shows the repeat-one icon in the active color, and ALL_TRACKS shows the
     * plain repeat icon in the active color, so the icon shape is what tells ONE_TRACK from
     * ALL_TRACKS. The final SRC_IN tint replaces any filter set inside the switch.
     */
    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        View repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            ImageView repeatIndicator = (ImageView) repeatButton;
            switch (repeatMode) {

                case OFF: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }

                case ONE_TRACK: {
                    Drawable repeatSingleDrawable = this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIndicator.setImageDrawable(repeatSingleDrawable);
                    color = activeColor;
                    break;
                }

                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }

                default: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the service before the activity's playlist, then the button, then commits the mode
     * name under REPEAT_MODE for loadRepeatMode; a null or empty message skips the toast, which is
     * how the options menu entries change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatButton(repeatMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService, the
     * service that setTrackAs starts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.garrilia.mp3.lagu.sunda.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.garrilia.mp3.lagu.sunda.offline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the audio service's local broadcasts. Every broadcast is dropped unless the
     * service is playing this activity's playlist, so playback started from another screen does
     * not move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.garrilia.mp3.lagu.sunda.offline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.garrilia.mp3.lagu.sunda.offline.extra.STATE");
                intent.getIntExtra("com.garrilia.mp3.lagu.sunda.offline.extra.PLAYER_TYPE", 0);
                // The state extra must be the name of a PlaybackState constant; Enum.valueOf
                // throws for any other name and for null.
                switch (AudioService.PlaybackState.valueOf(stateName)) {

                    // Stopped: progress is reset, the play button shown and the time blink
                    // stopped; the title is cleared unless it already shows the no_track text, so
                    // that notice stays visible.
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        startStatusBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // Preparing: the title comes from the service and the pause button is shown
                    // because playback is about to begin, while progress is held at zero until the
                    // track is ready.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startStatusBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Playing: {
                        // updatePlaybackUi reads duration and position from the service and
                        // schedules progressUpdater, which keeps the seek bar moving once a
                        // second.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        startStatusBlink();
                        break;
                    }

                    // Paused: the play button returns and the blink timer starts flashing the
                    // current time by toggling its visibility on each tick.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }

                    default: {
                        break;
                    }
                }

                // Every state change redraws all rows so each row can show the new playback state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Position updates are dropped until the seek bar has been looked up; otherwise
                // bar and time text move to the broadcast position, 0 when the extra is absent.
                if ("com.garrilia.mp3.lagu.sunda.offline.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.garrilia.mp3.lagu.sunda.offline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else {
                    // An empty text becomes the no_track string. A non-empty text is blanked while
                    // the service is stopped and the title is not already no_track, which keeps
                    // the title consistent with the Stopped branch above.
                    if ("com.garrilia.mp3.lagu.sunda.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String text = intent.getStringExtra("com.garrilia.mp3.lagu.sunda.offline.extra.NOW_PLAYING_TEXT");
                        if (text == null || text.length() == 0) {
                            text = getString(R.string.no_track);
                        } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                        setTrackTitle(text);
                    } else {
                        if ("com.garrilia.mp3.lagu.sunda.offline.broadcast.TRACK_CHANGED".equals(action)) {
                        } else {
                            // A service error message replaces the title; a broadcast without a
                            // message leaves the title as it is.
                            if ("com.garrilia.mp3.lagu.sunda.offline.broadcast.ERROR".equals(action)) {
                                String message = intent.getStringExtra("com.garrilia.mp3.lagu.sunda.offline.extra.ERROR_MESSAGE");
                                if (message != null) {
                                    setTrackTitle(message);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager: a loaded playlist is adopted, a failed load triggers
     * expansion from resources, an expanded playlist is adopted and stops the refresh spinner, and
     * an expansion error also stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
            super();
        }

        /**
         * isCurrent is computed before the field is replaced and is true when there is no service,
         * the service has no playlist, or the service's playlist is the same as the old activity
         * playlist. The manager's playlist is then adopted with the stored repeat and shuffle
         * modes overriding its own, synced into the service, bound to the adapter and reflected in
         * the buttons. Only after a load is it written back with savePlaylist and the playback UI
         * refreshed; after expansion the expand request already asked the manager to save.
         */
        private void onPlaylistReady(boolean loaded) {
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            boolean isCurrent = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
            repeatMode = loadRepeatMode();
            shuffleMode = loadShuffleMode();
            Playlist loadedPlaylist = Audio592839_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
                playlist = loadedPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                syncPlaylistState(playlist);
                refreshPlaylistAdapter();
                updateShuffleButton(loadShuffleMode());
                updateRepeatButton(loadRepeatMode());
                if (loaded) {
                    savePlaylist();
                }
                // Hands the adopted list to the service only when the service was idle or playing
                // this same playlist, so playback of another playlist is not replaced.
                if (isCurrent && audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                }
                if (loaded) {
                    updatePlaybackUi();
                    // A paused session of this playlist restarts the time blink that a fresh
                    // screen would not otherwise show.
                    if (audioService != null && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garrilia.mp3.lagu.sunda.offline.Audio592839.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                onPlaylistReady(true);
            } else {
                if ("com.garrilia.mp3.lagu.sunda.offline.Audio592839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    expandPlaylist();
                } else {
                    if ("com.garrilia.mp3.lagu.sunda.offline.Audio592839.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        onPlaylistReady(false);
                        stopRefreshAnimation();
                    } else {
                        if ("com.garrilia.mp3.lagu.sunda.offline.Audio592839.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                        } else {
                            // An ERROR broadcast is only examined when it carries a status extra,
                            // whose value must be a PlaylistStatus name for valueOf to succeed.
                            if (("com.garrilia.mp3.lagu.sunda.offline.Audio592839.PlaylistManager.broadcast.ERROR".equals(action)) && intent.getStringExtra("com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.STATUS") != null) {
                                switch (PlaylistStatus.valueOf(intent.getStringExtra("com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.STATUS"))) {

                                    case ERROR_SAVING:
                                    case ERROR_LOADING: {
                                        break;
                                    }

                                    // Only an expansion error needs cleanup here, because
                                    // expandPlaylist is the step that started the refresh
                                    // animation.
                                    case ERROR_EXPANDING: {
                                        stopRefreshAnimation();
                                        break;
                                    }

                                    default: {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records with the files on disk and with
     * what the audio service is playing, returning whether any record changed so onPostExecute can
     * redraw the list. owner must be set before execute, since doInBackground reads the playlist
     * and services through it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio592839 owner;

        @Override
        final protected void onCancelled() {
        }

        @Override
        final protected Object doInBackground(Object... args) {
            String url;
            AudioItem audioItem;
            boolean isCurrent;
            CacheItem cacheItem;
            CacheItem.CacheItemState state;
            boolean updated = false;
            // validCache says whether caching is allowed and canQueue whether downloads may start
            // now; with caching off every downloaded record is treated as if its file were
            // missing.
            if ((owner.playlist != null) && (owner.audioCacheService != null)) {
                boolean validCache = ConnectionPolicy.isCachingAllowed();
                boolean canQueue = ConnectionPolicy.canDownload();
                if (owner.audioService != null) {
                    // When the service plays another playlist the current item is the empty item,
                    // so no row of this playlist matches it as the current track.
                    boolean isPlayingThis = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = (isPlayingThis ? owner.audioService.getCurrentItem() : AudioItem.empty());
                    int playlistSize = owner.playlist.size();
                    // The loop checks for cancellation before each row, so onStop's cancel stops
                    // it between rows.
                    for (int i = 0; !isCancelled() && (i < playlistSize); i++) {
                        audioItem = owner.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        url = audioItem.uri;
                        isCurrent = audioItem.isSameTrack(currentItem);
                        if (owner.audioCacheService.isTracked(url)) {
                            cacheItem = owner.audioCacheService.getItem(url);
                            // A record marked downloaded whose file is gone, or while caching is
                            // not allowed, loses its downloaded mark. A record in the DOWNLOADED
                            // state without the mark is reset to NONE in the same case, and
                            // otherwise gets the mark so flag and state agree.
                            if (cacheItem.downloaded) {
                                if (!(validCache && owner.cachedFileExists(cacheItem.fileName))) {
                                    owner.audioCacheService.setDownloaded(url, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                if (!(validCache && owner.cachedFileExists(cacheItem.fileName))) {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheItemState.NONE);
                                } else {
                                    owner.audioCacheService.setDownloaded(url, true);
                                }
                                updated = true;
                            }
                            state = cacheItem.state;
                            // When downloads may start and the record is QUEUED, a downloadable
                            // track that is not a live stream is handed to downloadFile. Otherwise
                            // a record left in PLAYING or STREAMING is set to STOPPED unless it is
                            // the current track of the playlist the service is playing.
                            if (!canQueue || (state != CacheItem.CacheItemState.QUEUED)) {
                                if (((state == CacheItem.CacheItemState.PLAYING) || (state == CacheItem.CacheItemState.STREAMING))) {
                                    if (!isPlayingThis || !isCurrent) {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheItemState.STOPPED);
                                        updated = true;
                                    }
                                }
                            } else if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                owner.audioCacheService.downloadFile(audioItem.uri);
                            }
                        }
                        // The current track's record is then set from the service: STREAMING or
                        // PLAYING while playing, PAUSED while paused, and left unchanged in any
                        // other state.
                        if (isPlayingThis && isCurrent) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheItemState.STREAMING);
                                } else {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheItemState.PLAYING);
                                }
                                updated = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setStatus(url, CacheItem.CacheItemState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file reconciliation runs, since there is
                    // no playback to mirror into the records.
                    int playlistSize = owner.playlist.size();
                    for (int i = 0; !isCancelled() && (i < playlistSize); i++) {
                        audioItem = owner.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        url = audioItem.uri;
                        if (owner.audioCacheService.isTracked(url)) {
                            cacheItem = owner.audioCacheService.getItem(url);
                            if (cacheItem.downloaded) {
                                if (!(validCache && owner.cachedFileExists(cacheItem.fileName))) {
                                    owner.audioCacheService.setDownloaded(url, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                if (!(validCache && owner.cachedFileExists(cacheItem.fileName))) {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheItemState.NONE);
                                } else {
                                    owner.audioCacheService.setDownloaded(url, true);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else {
                if (owner.playlist != null) {
                    if (owner.audioCacheService == null) {
                    }
                }
            }
            return updated;
        }

        @Override
        final protected void onPostExecute(Object result) {
            // The result is the boxed updated flag; a cancelled task or an unchanged cache skips
            // the full redraw.
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated) {
                if (owner.playlistView != null) {
                    RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Null or empty text is ignored; the single Toast is created lazily with empty text and then
     * reused for each message.
     */
    private void showToast(String text) {
        if (text == null || text.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * An accentColor of -1 means no color was supplied, so the active color is the foreground
     * color of the toolbar theme, or stays as it was when the theme attribute is 0. The inactive
     * color is derived from the active one through the same theme, or equals it. Play, pause,
     * previous, next and both time texts take the active color; shuffle and repeat start inactive
     * until updateShuffleButton and updateRepeatButton tint them from the stored modes. onCreate
     * calls this with -1, onToolbarSwatchReady with the swatch color.
     */
    private void applyToolbarColors(int accentColor) {
        if (accentColor != -1) {
            activeColor = accentColor;
        } else {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), activeColor);
        }
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }
        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(activeColor);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(activeColor);
        }
    }

    /**
     * Before Android 6.0 there is no runtime grant for writing system settings, so the result is
     * true; from 6.0 Settings.System.canWrite decides.
     */
    private boolean canWriteSystemSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Checks in order: external storage must be mounted, a playlist must exist, the index must be
     * valid, the track must not be a live stream, and a ringtone needs telephony, where a missing
     * TelephonyManager counts as having it. Each failed check shows a long toast naming the
     * problem. When all pass, SetRingtoneService gets the item, the playlist folder and the
     * RingtoneManager type, and reports back through SetRingtoneReceiver.
     */
    private void setTrackAs(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        boolean externalStorageAvailable = (Environment.MEDIA_MOUNTED.equals(state));
        if (externalStorageAvailable) {
            if (this.playlist != null) {
                AudioItem whichItem = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    whichItem = playlist.getItem(trackIndex);
                }
                if (whichItem != null) {
                    if (whichItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
                        boolean haveTelephone = telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
                        if (!haveTelephone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.SetRingtoneService.AUDIO_ITEM", whichItem);
                            ringtoneIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            ringtoneIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the total-time view up once and keeps it; a layout without that view leaves the call
     * without effect.
     */
    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Moves the activity's playlist to the row first, then takes the item from the adapter; with
     * no adapter or item, or no service yet, it returns after that index change without starting
     * playback. Otherwise the service gets the playlist and a play intent with the row index.
     * audioService is only cleared in onDestroy, so after onStop unbinds it can be non-null while
     * serviceBound is false; this path rebinds then, and onServiceConnected refreshes the UI,
     * while a live binding refreshes it at once.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem trackItem = null;
        if (playlistAdapter != null) {
            trackItem = playlistAdapter.getItem(trackIndex);
        }
        if (trackItem == null)
            return;
        if (audioService == null)
            return;
        audioService.setPlaylist(playlist);
        audioService.playerType = 0;
        audioService.setRunInBackground(false);
        Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        startIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.TRACK_INDEX", trackIndex);
        startService(startIntent);
        // Dropped so setTrackTitle looks the title view up again on its next call.
        titleView = null;
        if (!serviceBound) {
            serviceStarted = true;
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Maps a RingtoneManager type to its label for the toast messages and throws
     * IllegalArgumentException for any other value; setTrackAs only passes the three types it
     * supports.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        String typeLabel;
        switch (ringtoneType) {

            case RingtoneManager.TYPE_RINGTONE: {
                typeLabel = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                typeLabel = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                typeLabel = getString(R.string.alarm_sound);
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return typeLabel;
    }

    /**
     * Play and pause are shown one at a time: pause appears only when playing is true and the
     * service is playing this playlist, so a playing broadcast about another playlist still shows
     * the play button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = (playing && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the text in statusText even when no title view exists, so the text survives into the
     * saved instance state.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Publishes an empty playlist skeleton with the fixed key, stored modes and owner class as the
     * manager's current playlist, then asks the manager service to fill it from the files, titles,
     * descriptions and types resource arrays and save the result to the JSON file. The result
     * returns as PLAYLIST_EXPANDED, handled by onPlaylistReady(false), which also stops the
     * refresh animation started here.
     */
    private void expandPlaylist() {
        Intent exIntent = new Intent("com.garrilia.mp3.lagu.sunda.offline.Audio592839.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio592839_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistKey = "Audio592839/playlist_1032416_671315_592839";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio592839_PlaylistManager.setCurrentPlaylist(builder.build());
        exIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio592839_track_files);
        exIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio592839_track_titles);
        exIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio592839_track_descriptions);
        exIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio592839_track_types);
        exIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.FILENAME", "Audio592839_playlist.json");
        exIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(exIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use with this activity as both listeners and the row layout,
     * and later only swaps its playlist, then scrolls to the row stored under listIndex by
     * savePlaybackState. Pending autoplay runs only with both a playlist and a service: the
     * requested row, or row 0 when playFirstPending is set, starts only when the service is
     * stopped or paused on another playlist. Example: a service paused on this same playlist
     * leaves autoplay unused, so a resumed session is not restarted.
     */
    private void refreshPlaylistAdapter() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio592839));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        int listIndex = 0;
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if ((layoutManager != null)) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if ((playlist == null) || (audioService == null)) {
            return;
        }
        boolean shouldPlay = false;
        if (autoPlayTrack >= 0) {
            Playlist currentPlaylist = audioService.getPlaylist();
            boolean isCurrent = playlist.isSamePlaylist(currentPlaylist);
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                shouldPlay = true;
            }
            if (shouldPlay) {
                playTrackAt(autoPlayTrack);
            }
            // Cleared whether or not the track was started, so the request is used at most once.
            autoPlayTrack = -1;
        } else {
            if (playFirstPending) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean isCurrent = playlist.isSamePlaylist(currentPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    shouldPlay = true;
                }
                if (shouldPlay) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
        }
        // Reached only from the two pending branches; with nothing pending the method has already
        // returned.
        playFirstPending = false;
    }

    /**
     * A named preferences file, unlike getPreferences, which is keyed to this activity's class;
     * the shuffle and repeat modes live here while list position and playback state go to the
     * activity file.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.garrilia.mp3.lagu.sunda.offline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode name, OFF when absent; a stored name that is not a RepeatMode
     * constant makes valueOf throw. The chain through the playlist and the service is used only
     * when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        Playlist.RepeatMode modeFromPrefs = null;
        if (prefs != null) {
            modeFromPrefs = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (modeFromPrefs == null) {
            modeFromPrefs = ((playlist != null) ? playlist.repeatMode : ((audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF));
        }
        return modeFromPrefs;
    }

    /**
     * Same pattern as loadRepeatMode for the PLAYLIST_MODE key, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getAppPreferences();
        Playlist.ShuffleMode modeFromPrefs = null;
        if (prefs != null) {
            modeFromPrefs = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (modeFromPrefs == null) {
            modeFromPrefs = ((playlist != null) ? playlist.shuffleMode : ((audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL));
        }
        return modeFromPrefs;
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, so refreshPlaylistAdapter
     * can scroll back to it, plus the playlist's playback state name and current index when a
     * playlist exists. Nothing is stored before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * The intent carries only the file name, so the playlist to write is published as the
     * manager's current playlist before the service starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.garrilia.mp3.lagu.sunda.offline.Audio592839.PlaylistManager.action.SAVE", null, this, Audio592839_PlaylistManager.class);
        saveIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.FILENAME", "Audio592839_playlist.json");
        Audio592839_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stops the blink timer and leaves the current time visible; with either the timer or the time
     * view missing nothing changes.
     */
    private void startStatusBlink() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only with a service, a playlist, and the service's playlist being the same playlist as
     * the activity's, as decided by isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * When the refresh menu item does not exist yet, progressRunning stays true so
     * onCreateOptionsMenu can start the animation later; with the item present the action view is
     * expanded now and the flag cleared.
     */
    private void startRefreshAnimation() {
        progressRunning = true;
        if (refreshMenuItem != null) {
            progressRunning = false;
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * On connection the service is taken from the binder's reference, the UI refreshed and the
     * blink started for a paused session of this playlist. An empty or missing service playlist
     * receives the activity's; the same playlist makes the activity adopt the service's instance,
     * so both share index and shuffle order, and rebinds the adapter; a different playlist is left
     * alone. Pending autoplay then starts without the stopped or paused check that
     * refreshPlaylistAdapter applies.
     */
    final private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder localAudioBinder) {
            audioService = (AudioService) ((ServiceBinder) localAudioBinder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setRunInBackground(false);
                } else {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.playerType = 0;
                        audioService.setRunInBackground(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else {
                    if (playFirstPending) {
                        playTrackAt(0);
                        playFirstPending = false;
                    }
                }
            }
            // Buttons are set from the stored modes rather than the playlist, since those are what
            // setShuffleMode and setRepeatMode persist.
            updateShuffleButton(loadShuffleMode());
            updateRepeatButton(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    final private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder cacheBinder) {
            // The cache service switches to its shared data file and then preloads this activity's
            // own cache data file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) cacheBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preload("Audio592839_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            trackHolder = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible; the timer is started on
     * pause and stopped by startStatusBlink.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = (!blinkVisible);
            }
        }
    });

    /**
     * The seek bar is looked up again on every call. When the service plays this playlist the bar
     * is enabled and, once prepared, gets the duration as maximum, the current position and both
     * time texts, with -1 from the service shown as 0 and "0:00"; the title is taken from the
     * service only when none is shown or it shows no_track. While playing, progressUpdater is
     * posted one second later.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    String seekPositionFormatted;
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        seekPositionFormatted = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        seekPositionFormatted = "0:00";
                    }
                    setCurrentTimeText(seekPositionFormatted);
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every call; it reacts only to user drags, and seeks
                // only while this playlist is still playing, though the time text follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startStatusBlink();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        // Supplies the layout that the base class installs.
        setContentView(R.layout.audio_main);
    }

    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as phone capable, the same rule setTrackAs applies
        // before setting a ringtone.
        boolean phoneCapable = (telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
        return phoneCapable;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored before playback starts.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        Audio592839.analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry encodes the action in its group id and the playlist row in its item id, which is
     * how onContextItemSelected decodes them. Example: long-pressing row 4 with sharing enabled
     * adds an entry with group 4 and item id 4. The ringtone entry appears only on devices with
     * telephony, and the info entry only when the row has an item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                boolean phoneCapable = isPhoneCapable();
                if (phoneCapable) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist row; -1 is not a row, so that entry goes to the base
        // class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {

            // track info
            case 6: {
                // The pending item tells onPrepareDialog, which runs when dialog 3 is shown, which
                // track to load.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.trackType.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }

            // The three ringtone groups share one flow: without the right to write system settings
            // the write-settings screen comes first and returns to onActivityResult, which
            // continues into the storage permission step; otherwise that step starts at once.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSystemSettings()) {
                        handleStoragePermission(1, position);
                    } else {
                        handleWriteSettingsPermission(1, position);
                    }
                }
                return true;
            }

            case 2: {
                if (notificationEnabled) {
                    if (canWriteSystemSettings()) {
                        handleStoragePermission(2, position);
                    } else {
                        handleWriteSettingsPermission(2, position);
                    }
                }
                return true;
            }

            case 3: {
                if (alarmEnabled) {
                    if (canWriteSystemSettings()) {
                        handleStoragePermission(3, position);
                    } else {
                        handleWriteSettingsPermission(3, position);
                    }
                }
                return true;
            }

            // Share text comes from buildNowPlayingText, and the brand name is used when that text
            // is empty; errors about a missing item or playlist are toasted instead of sharing.
            case 4: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, SettingsDefaults.getBrandName(this, brandIndex));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            }

            // download and play
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes.next,
                        // because Android matches pending intents without their extras, so with a
                        // repeated code an earlier one with another track index could be returned
                        // instead.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.garrilia.mp3.lagu.sunda.offline.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.PLAYLIST_MANAGER_PREFIX", Audio592839_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.TITLE", title);
                        }
                        // The play intent carries a pending intent that reloads the playlist from
                        // the JSON file, along with playlist id, manager prefix and, when present,
                        // the title.
                        Intent loadIntent = Audio592839_PlaylistManager.createLoadIntent(this, "Audio592839_playlist.json");
                        playIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service connected the download is started through it with
                        // autoplay; otherwise a DOWNLOAD intent with the same pending play intent
                        // starts the cache service directly.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.garrilia.mp3.lagu.sunda.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }

            // download
            case 12: {
                // Downloads without autoplay, only for downloadable tracks that are not live
                // streams; the bound cache service is used when available.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.garrilia.mp3.lagu.sunda.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                return true;
            }

            // cancel download
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }

            case 14:
            case 15: {
                playTrackAt(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            // pause
            case 16: {
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing, so a menu on another row changes nothing.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 0;
                    audioService.setRunInBackground(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            }

            // stop
            case 17: {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 0;
                    audioService.setRunInBackground(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            }

            // rewind to start
            case 18: {
                // For the playing current row the service seeks to 0 and the stored progress is
                // reset; for any other row only the stored progress is reset, which needs the
                // cache service. Rows are redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 0;
                        audioService.setRunInBackground(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

            // delete cached file
            case 19: {
                // Deletes through the bound cache service when available, otherwise through a
                // DELETE intent to the cache service.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.garrilia.mp3.lagu.sunda.offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }
                }
                return true;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }
    }

    /**
     * Both buttons share the click listener, which tells them apart by which, and the cancel
     * listener covers closing the dialog with back or an outside tap.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alertDialog = builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create();
        alertDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from handleWriteSettingsPermission. If writing is now allowed and
        // a request is still pending, it continues into the storage permission step; otherwise the
        // pending request is dropped.
        switch (requestCode) {

            // returning from the write settings screen
            case 50: {
                boolean canWrite = this.canWriteSystemSettings();
                if (canWrite) {
                    if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
                        handleStoragePermission(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
            }

            default: {
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the ringtone types used when requesting storage permission;
        // only a granted first result applies the pending track, and an empty results array, as
        // when the prompt is interrupted, does nothing.
        switch (requestCode) {

            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAs(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAs(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAs(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared after every result, granted or not, so a later prompt starts from a clean state.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Stores the pending request and explains why writing system settings is needed; OK opens the
     * system screen for this package with request code 50, whose return is handled in
     * onActivityResult, while any other answer drops the request.
     */
    private void handleWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {

                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }

                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.garrilia.mp3.lagu.sunda.offline"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    default: {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int viewId = v.getId();
        // Play hands the activity's playlist to the service and starts its current index, or row 0
        // when there is no playlist.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackToPlay = 0;
                if (playlist != null) trackToPlay = playlist.getCurrentIndex();
                startIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.TRACK_INDEX", trackToPlay);
                startIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.PLAYER_TYPE", 0);
                startService(startIntent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else {
            if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else {
                if (viewId == R.id.stop) {
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                } else {
                    // Previous and next go to the service when it plays this playlist; otherwise
                    // only the activity's playlist cursor moves and the rows are redrawn, so the
                    // selection changes without starting playback.
                    if (viewId == R.id.prev) {
                        if (isPlayingThisPlaylist()) {
                            startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                        } else {
                            if (playlist != null) {
                                playlist.previous();
                                RecyclerView.Adapter adapter = playlistView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        if (viewId == R.id.next) {
                            if (isPlayingThisPlaylist()) {
                                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                            } else {
                                if (playlist != null) {
                                    playlist.next(Playlist.TrackAdvance.MANUAL);
                                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            // The toggle reads the stored mode rather than the playlist's,
                            // matching what setShuffleMode persists.
                            if (viewId == R.id.indicator_shuffle) {
                                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                                } else {
                                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                                }
                            } else {
                                if (viewId == R.id.indicator_repeat) {
                                    Playlist.RepeatMode repeatMode = loadRepeatMode();
                                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
                                    // toasting the new mode each time.
                                    switch (repeatMode) {

                                        case OFF: {
                                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                                            break;
                                        }

                                        case ONE_TRACK: {
                                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                                            break;
                                        }

                                        case ALL_TRACKS: {
                                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                                            break;
                                        }

                                        default: {
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio592839_activity_title);
        // The music controls are inflated from a view stub into the layout; NO_ID keeps the
        // inflated root's own id, and a failed inflate hides the stub.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View controls = musicControls.inflate();
            if (controls == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        View button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // The list needs the recycler view from audio_main; later code reaches playlistView
        // without a null check.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (brandIndex == -1) {
            brandIndex = SettingsDefaults.defaultSourceIndex(this);
        }
        // Restores the track info, status text and refresh flags under the same keys
        // onSaveInstanceState writes; the restored title is shown at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent startIntent = this.getIntent();
        if (startIntent != null) {
            // A launch intent can name a row to start; -1 means none.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;
        // While the manager is already loading or expanding, no new request is sent and the result
        // arrives through the broadcasts registered in onStart.
        if (!Audio592839_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable playlist is loaded from its JSON file and gets the refresh action; a
            // fixed one is built straight from the four resource arrays with the stored modes and
            // bound to the adapter at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio592839_track_types, R.array.Audio592839_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A playlist younger than one day may be reused without reloading. It is 0 while the
                // track info dialog is showing or its data is still loading, so the playlist is always
                // reloaded in that case.
                long maxAge = showingTrackInfo || (pendingTrackInfoItem != null) ? 0 : DateUtils.DAY_IN_MILLIS;
                requestPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistKey = "Audio592839/playlist_1032416_671315_592839";
                builder = builder.fromResources(this, R.array.Audio592839_track_files, R.array.Audio592839_track_titles, R.array.Audio592839_track_descriptions, R.array.Audio592839_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.ownerClass = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start the expandable flag is computed here; after recreation it was
            // restored above. The spinner resumes if an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio592839_track_types, R.array.Audio592839_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio592839_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AppInitializer.initContentAds(this, adLayout);
        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks applyToolbarColors to take the colors from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 is the track info dialog built around an inflated view kept in trackInfoView, so
     * onPrepareDialog and onSaveInstanceState can reach its children; OK or cancel clears
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the
     * running task and removes the dialog, so the next showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {

            // track info
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                int layoutId = R.layout.audio_track_info;
                trackInfoView = factory.inflate(layoutId, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                AlertDialog dialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                return dialog;
            }

            // progress while track info is loading
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }

            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the toolbar with its icon, or removed when sharing from
        // the menu is off.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set, and a spinner requested
        // before the menu existed is started now that the item is known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs once a second while the service plays, updating bar and time text, and stops
     * rescheduling itself once playback stops; a position of -1 shows "0:00", and the bar clamps
     * the negative progress to its minimum.
     */
    final private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Content ads are set up again in the same layout that onCreate used.
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AppInitializer.initContentAds(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // The info task is cancelled and references dropped so a late result finds no pending item
        // and no service.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {

            case R.id.refresh:
                // The list position is saved before re-expanding so refreshPlaylistAdapter can
                // scroll back to it afterwards.
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.share:
                // With a prepared service the share text is its now-playing text, unless that is
                // empty or no_track, plus the item uri for a remote item; otherwise it is built
                // from the playlist's current item, and the brand name is the fallback.
                String nowPlayingText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        nowPlayingText += (nowPlayingText.length() > 0 ? " " : "") + audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, SettingsDefaults.getBrandName(this, brandIndex));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // handled stays false after the shuffle items, so the base class also sees them and
            // its answer is returned.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            // The repeat items count as handled only when a playlist exists; without one the base
            // class decides.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }

            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        } else {
            return handled;
        }
        if (handled) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // List position and playback state are saved each time the activity leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {

            // track info
            case 2: {
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    String title = trackInfoTitle;
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or missing title shows the track_has_no_title text instead.
                        titleText.setText((title != null && (title.length() > 0) ? title : getString(R.string.track_has_no_title)));
                    }
                    String artist = trackInfoArtist;
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (artist == null || artist.length() <= 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(artist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    String album = trackInfoAlbum;
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (album == null || album.length() <= 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(album);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    String year = trackInfoYear;
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (year == null || year.length() <= 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(year);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    String shoutcast = trackInfoShoutcast;
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (shoutcast == null || shoutcast.length() <= 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(shoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    String descriptionHtml = trackInfoDescription;
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (descriptionHtml == null || descriptionHtml.length() <= 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(descriptionHtml);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, after the
                            // dialog's text has been laid out, so the offset refers to the final
                            // content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            }

            // progress while track info is loading
            case 3: {
                final AudioItem pendingItem = pendingTrackInfoItem;
                if (pendingItem != null) {
                    // A live stream whose uri last failed, or is null, is shown at once with empty
                    // data; any other stream starts a metadata task whose callback finishes the
                    // load.
                    if (pendingItem.trackType.isLiveStream()) {
                        if (!isNewHtml(pendingItem.uri)) {
                            showTrackInfo(pendingItem, ResolvedTrack.empty());
                        } else {
                            pendingTrackInfoItem = pendingItem;
                            LoadMetadataTask.ResolveCallback onStream = new Audio592839_TrackResolveCallback(this, pendingItem);
                            infoTask = new LoadMetadataTask(onStream);
                            ((LoadMetadataTask) infoTask).execute(new String[]{pendingItem.uri});
                        }
                    } else {
                        pendingTrackInfoItem = pendingItem;
                        TrackInfoCallback onInfo = new Audio592839_TrackInfoLoadCallback(this, pendingItem);
                        // An asset track is opened from the app's assets, prefixed by the playlist
                        // folder when that is non-empty; for folder "music" and uri "a.mp3" the
                        // path is "music/a.mp3". If opening fails the load is cleared and a
                        // fallback runnable is posted instead.
                        if (pendingItem.isAsset()) {
                            infoTask = new AssetLoadTask(onInfo);
                            try {
                                String asset = pendingItem.uri;
                                String folder = playlist.folder;
                                if ((folder != null) && !"".equals(folder)) {
                                    asset = folder + "/" + asset;
                                }
                                ((AssetLoadTask) infoTask).execute(new AssetFileDescriptor[]{getAssets().openFd(asset)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio592839_TrackInfoFallbackRunnable(this, pendingItem));
                                    break;
                                }
                            }
                        } else {
                            // Any other track is read by a remote metadata task.
                            infoTask = new RemoteMetadataTask(onInfo);
                            ((RemoteMetadataTask) infoTask).execute(new String[]{pendingItem.uri});
                        }
                    }
                } else if (handler != null) {
                    // With no pending item the error toast runnable is posted instead of loading.
                    handler.post(new Audio592839_ToastErrorRunnable(this));
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes, defaulting to
        // repeat off for an unknown mode.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int menuItemChecked = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem menuItem = shuffleSubMenu.findItem(menuItemChecked);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int menuItemChecked = R.id.repeat_mode_off;
                switch (repeatMode) {

                    case OFF: {
                        menuItemChecked = R.id.repeat_mode_off;
                        break;
                    }

                    case ONE_TRACK: {
                        menuItemChecked = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        menuItemChecked = R.id.repeat_mode_all;
                        break;
                    }

                    default: {
                        break;
                    }
                }
                MenuItem menuItem = repeatSubMenu.findItem(menuItemChecked);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable playlist the manager's saved status decides: EXPANDED
        // triggers a new expansion, SAVED reloads the file if it is younger than a day, and any
        // other status changes nothing.
        if (playlistExpandable) {
            AppInitializer.refresh();
            PlaylistStatus status = Audio592839_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The service is bound, not started, with BIND_AUTO_CREATE; serviceStarted is set first so
        // onStop knows to unbind. The three receivers are then registered for their actions. The
        // connection is reported later, so on a first start audioService is still null and
        // updatePlaybackUi shows the idle state until onServiceConnected refreshes it.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent startIntent = new Intent("com.garrilia.mp3.lagu.sunda.offline.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.garrilia.mp3.lagu.sunda.offline.broadcast.STATE_CHANGED");
            iFilter.addAction("com.garrilia.mp3.lagu.sunda.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.garrilia.mp3.lagu.sunda.offline.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.garrilia.mp3.lagu.sunda.offline.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.garrilia.mp3.lagu.sunda.offline.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, iFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.garrilia.mp3.lagu.sunda.offline.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.garrilia.mp3.lagu.sunda.offline.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, iFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.garrilia.mp3.lagu.sunda.offline.Audio592839.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.garrilia.mp3.lagu.sunda.offline.Audio592839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.garrilia.mp3.lagu.sunda.offline.Audio592839.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.garrilia.mp3.lagu.sunda.offline.Audio592839.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.garrilia.mp3.lagu.sunda.offline.Audio592839.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, iFilter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved when leaving, unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Audio592839_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // Teardown mirrors onStart: the cache task is cancelled, the service unbound, all three
        // receivers unregistered, cached views dropped for fresh lookups and the refresh spinner
        // stopped.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int background, int activeColor) {
        if (background != -1) {
            toolbarColor = background;
            LinearLayout musicPanel = (LinearLayout) findViewById(R.id.music_controls);
            if (musicPanel != null) {
                musicPanel.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(activeColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Yields "audio_event": "Audio" lowercased to "audio", then "_event" appended.
     */
    private static String analyticsEventName() {
        String typeName = "Audio";
        typeName = typeName.toLowerCase();
        String eventName = typeName + "_event";
        return eventName;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio592839_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
}
