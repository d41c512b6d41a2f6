/*
 * Drives the Audio592756 screen and AudioService together through ScreenServices, so taps on rows,
 * buttons and menu items act on the service and the service's state shows back in the controls.
 * Each interaction is followed by services.run() before any assertion reads state.
 * managerBroadcasts records the playlist manager's local broadcasts around one action, which lets
 * tests check whether a playlist was loaded from its file or built again from the resource arrays.
 * The tests cover opening, transport controls, progress display and notification, a playback
 * error, sharing, remembered shuffle and repeat choices, refresh, Up navigation and pausing for an
 * interstitial.
 */
package com.garrilia.mp3.lagu.sunda.offline;

import static com.garrilia.mp3.lagu.sunda.offline.ScreenServices.row;
import static com.garrilia.mp3.lagu.sunda.offline.ScreenServices.trackMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Audio592756 with AudioService and its PlaylistManager, joined as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Every manager broadcast action begins with this prefix; the event name follows it, for
     * example PLAYLIST_LOADED.
     */
    private static final String MANAGER_BROADCAST = "com.garrilia.mp3.lagu.sunda.offline.Audio592756.PlaylistManager.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ScreenServices services = new ScreenServices();
    /**
     * This is the same controller services holds, so audio.get() returns the service instance the
     * screen's controls act on.
     */
    private final ServiceController<AudioService> audio = services.audio;

    private ActivityController<Audio592756> open() {
        return services.open(Audio592756.class);
    }

    /**
     * The receiver is registered only while action runs, so the list holds just the broadcasts
     * delivered before unregistering, in delivery order. Broadcasts delivered later are not
     * recorded.
     */
    private List<String> managerBroadcasts(Runnable action) {
        final List<String> events = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the shared prefix, so an action ending in broadcast.PLAYLIST_EXPANDED is
                // stored as PLAYLIST_EXPANDED.
                events.add(intent.getAction().substring(MANAGER_BROADCAST.length()));
            }
        };
        IntentFilter filter = new IntentFilter();
        // Every category an intent carries must appear in the filter, so CATEGORY_DEFAULT is
        // listed to let broadcasts that carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String event : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"})
            filter.addAction(MANAGER_BROADCAST + event);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        action.run();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        return events;
    }

    private static String text(Audio592756 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the view, then runs services so the service has acted on the click before the caller
     * asserts.
     */
    private void click(Audio592756 screen, int id) {
        screen.findViewById(id).performClick();
        services.run();
    }

    @Test
    public void opensWithItsPlaylistBuiltFromItsArraysThenLoadedFromItsFile() {
        final List<ActivityController<Audio592756>> screens = new ArrayList<>();
        List<String> first = managerBroadcasts(() -> screens.add(open()));
        // On the first open there is no saved playlist yet, so the manager reports NOT_LOADED
        // first and then builds the playlist from the resource arrays.
        assertEquals("PLAYLIST_NOT_LOADED", first.get(0));
        assertEquals("PLAYLIST_EXPANDED", first.get(1));
        Audio592756 screen = screens.get(0).get();
        assertEquals("Sundanese Songs", screen.getSupportActionBar().getTitle());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Second song", ((TextView) row(screen, 1).findViewById(R.id.track_name)).getText());
        // No track has been chosen yet, so the title shows the no_track string.
        assertEquals(app.getString(R.string.no_track), text(screen, R.id.track_title));
        // The first screen is fully closed and services are run before the second open, so the
        // second screen starts fresh.
        screens.get(0).pause().stop().destroy();
        services.run();

        List<String> later = managerBroadcasts(() -> screens.add(open()));
        // The second open finds the playlist written earlier, so it loads it and never expands the
        // arrays again.
        assertEquals("PLAYLIST_LOADED", later.get(0));
        assertFalse(later.contains("PLAYLIST_EXPANDED"));
        assertEquals(3, ((RecyclerView) screens.get(1).get().findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsActOnTheService() {
        Audio592756 screen = open().get();
        AudioService service = audio.get();

        // Row 1 is the second track, so the service must play Second song.
        row(screen, 1).performClick();
        services.run();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Second song", service.getCurrentItem().title);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        click(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // Worked path: from index 1, next goes to 2 (Third song), then two prev steps go back to 1
        // and then 0 (First song).
        click(screen, R.id.next);
        assertEquals("Third song", service.getCurrentItem().title);
        click(screen, R.id.prev);
        click(screen, R.id.prev);
        assertEquals("First song", service.getCurrentItem().title);

        // Stop is a menu item, not a button. After it the play button shows again, since the pause
        // button only shows while playing.
        shadowOf(screen).clickMenuItem(R.id.stop);
        services.run();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void theControlsFollowTheServiceAndANotificationShowsWhilePlaying() {
        Audio592756 screen = open().get();
        AudioService service = audio.get();
        row(screen, 0).performClick();
        services.run();
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals("First song", text(screen, R.id.track_title));
        // The total time text shows the 60000 ms duration as 1:00, and the seek bar's max uses the
        // same milliseconds.
        assertEquals("1:00", text(screen, R.id.time_total));
        assertEquals(60000, seekBar.getMax());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // The seek goes to the service directly, not through the seek bar, so the bar's progress
        // and the 0:30 text must follow the service.
        service.seekTo(30000);
        services.run();
        assertEquals(30000, seekBar.getProgress());
        assertEquals("0:30", text(screen, R.id.time_current));

        click(screen, R.id.pause);
        View currentTime = screen.findViewById(R.id.time_current);
        // While paused, the current-time view blinks. Idling one interval and then another must
        // leave it in a different visibility state each time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.BLINK_INTERVAL_MILLIS));
        int blinked = currentTime.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.BLINK_INTERVAL_MILLIS));
        assertTrue(blinked != currentTime.getVisibility());

        click(screen, R.id.play);
        // Resuming play leaves the current time visible, whatever point the blink had reached.
        assertEquals(View.VISIBLE, currentTime.getVisibility());
        shadowOf(screen).clickMenuItem(R.id.stop);
        services.run();
        // Stopping must take the service out of the foreground and leave no notification posted.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void aTrackThePlayerCannotPlayShowsTheError() {
        // Every data source reports a 60000 ms track with no preparation delay and schedules an
        // unknown error 1000 ms into playback.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 0);
            info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        Audio592756 screen = open().get();
        row(screen, 2).performClick();
        services.run();
        // Idling one second moves playback to the scheduled error offset, so the error fires here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(AudioService.PlaybackState.Stopped, audio.get().getState());
        // After the error the service is stopped and the title names the track that failed.
        assertEquals("Unable to play Third song", text(screen, R.id.track_title));
    }

    @Test
    public void shareSendsTheCurrentTrackOrTheLongPressedOne() {
        Audio592756 screen = open().get();
        row(screen, 0).performClick();
        services.run();
        // With row 0 playing, the share menu item sends the current track's title.
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to First song", share.getStringExtra(Intent.EXTRA_TEXT));

        // Sharing from row 2's own menu sends that row's track even though row 0 is the one
        // playing.
        trackMenu(screen, 2, "Share");
        share = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Third song", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreRemembered() {
        ActivityController<Audio592756> first = open();
        Audio592756 screen = first.get();
        row(screen, 0).performClick();
        services.run();
        // One tap on the repeat indicator sets ONE_TRACK; the menu item then replaces it with
        // ALL_TRACKS.
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());
        click(screen, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getShuffleMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        // Turning shuffle off and then on through the menu ends on SHUFFLE, so the remembered
        // value is the menu's last choice.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        // The first screen is closed before reopening, so the checked menu items on the new screen
        // must come from the remembered choices.
        first.pause().stop().destroy();
        services.run();

        Audio592756 later = open().get();
        Menu menu = ((Toolbar) later.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        // Playing a track on the reopened screen must apply the remembered modes to the service's
        // playlist.
        row(later, 1).performClick();
        services.run();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getPlaylist().shuffleMode);
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        Audio592756 screen = open().get();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        List<String> events = managerBroadcasts(() -> {
            shadowOf(screen).clickMenuItem(R.id.refresh);
            // Checked inside the action, before services.run: the refresh item's action view stays
            // expanded while the reload is pending.
            assertTrue(refresh.isActionViewExpanded());
            services.run();
        });
        // Once services run, refresh reports PLAYLIST_EXPANDED first, collapses its action view
        // and leaves the same three tracks.
        assertEquals("PLAYLIST_EXPANDED", events.get(0));
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void upGoesBackToTheHomeScreen() {
        Audio592756 screen = open().get();
        // The action bar must show the Up affordance for the home menu item to be clicked.
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anInterstitialPausesThePlayingTrackAndItResumesAfter() {
        Audio592756 screen = open().get();
        row(screen, 0).performClick();
        services.run();
        InterstitialHelperBase interstitial = AdManager.getInterstitialHelper();
        // Idling the main looper lets the work queued by initialize run before show is called.
        interstitial.initialize(screen);
        shadowOf(Looper.getMainLooper()).idle();
        interstitial.show(screen);
        services.run();
        assertEquals(AudioService.PlaybackState.Paused, audio.get().getState());

        // The ad screen's start intent is taken from the application's record of started
        // activities and used to build the AdActivity.
        ActivityController<AdActivity> ad = Robolectric.buildActivity(AdActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        // Finishing and destroying the ad screen is what must resume playback of the same track
        // that was paused.
        ad.get().finish();
        ad.destroy();
        services.run();
        assertEquals(AudioService.PlaybackState.Playing, audio.get().getState());
        assertEquals("First song", audio.get().getCurrentItem().title);
    }
}
