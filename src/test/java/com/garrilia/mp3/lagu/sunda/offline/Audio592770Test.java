/*
 * Drives the Audio592770 screen through the shared ScreenServices helper, which opens the activity
 * and exposes the AudioService controller. The tests cover four cases. Opening must show a
 * three-track list and save the playlist as JSON in the app's files. A tapped row must play, and
 * the now-playing bar must follow it. Track info must be fetched in the background and shown in a
 * dialog. The progress dialog with id 3 must close with a toast when no track is pending.
 */
package com.garrilia.mp3.lagu.sunda.offline;

import static com.garrilia.mp3.lagu.sunda.offline.ScreenServices.row;
import static com.garrilia.mp3.lagu.sunda.offline.ScreenServices.trackMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** The Audio592770 screen with AudioService and its own PlaylistManager. */
@RunWith(RobolectricTestRunner.class)
public class Audio592770Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ScreenServices services = new ScreenServices();
    /**
     * The helper's own controller, so tests read the playback state of the same service the screen
     * uses.
     */
    private final ServiceController<AudioService> audio = services.audio;

    private Audio592770 open() {
        return services.open(Audio592770.class).get();
    }

    @Test
    public void opensWithItsPlaylistAndATappedTrackPlays() {
        Audio592770 screen = open();
        assertEquals("Pop Sunda", screen.getSupportActionBar().getTitle());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertTrue(app.getFileStreamPath("Audio592770_playlist.json").exists());

        // Row index 1 is the second row, hence "Second song" in the checks below; services.run()
        // follows each tap before the service's state is read.
        row(screen, 1).performClick();
        services.run();
        assertEquals(AudioService.PlaybackState.Playing, audio.get().getState());
        assertEquals("Second song", audio.get().getCurrentItem().title);
        assertEquals("Second song", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        // A visible pause button shows that the screen has seen the service switch to Playing.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void trackInfoFromTheTrackMenuShowsTheBundledTracksInfo() throws Exception {
        Audio592770 screen = open();
        trackMenu(screen, 1, "Track info");
        // Waits up to ten seconds for the background lookup; idling the main looper afterwards
        // runs what the lookup posted, which is what shows the dialog.
        screen.trackInfoTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        android.support.v7.app.AlertDialog info = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Second song", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("One and a half seconds of silence.",
                ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void withNoPendingTrackTheProgressDialogGoesAndAToastTellsWhy() {
        Audio592770 screen = open();

        // As after a restore that lost the track asked about.
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        // A null dialog for id 3 means the screen removed the progress dialog rather than leaving
        // it up with nothing to wait for.
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
