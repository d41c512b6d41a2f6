/*
 * Tests Audio592811 as reached from the home screen, where position 2 starts it. Helpers open the
 * screen, ask for track info from a row's menu, wait for the background info task, and read dialog
 * fields, returning null for hidden ones. Some tests first save their own playlist file, which the
 * screen loads when it opens. Track tags come from Robolectric's media retriever shadow, which is
 * fed with metadata keyed by a fixed data source. Other tests check that a stream that failed is
 * remembered and not looked up again, and that a restored progress dialog with nothing pending
 * ends with a toast.
 */
package com.garrilia.mp3.lagu.sunda.offline;

import static com.garrilia.mp3.lagu.sunda.offline.ScreenServices.row;
import static com.garrilia.mp3.lagu.sunda.offline.ScreenServices.trackMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

/** Audio592811 opened from the home screen, with AudioService and its PlaylistManager. */
@RunWith(RobolectricTestRunner.class)
public class Audio592811Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ScreenServices services = new ScreenServices();
    private final ServiceController<AudioService> audio = services.audio;

    /** Taps the screen's title on the home screen and opens the screen it starts. */
    private ActivityController<Audio592811> open() {
        // Position 2 in the home screen's list is this screen's entry; the controller is handed
        // back and callers take the activity from it.
        return services.openFromHome(Audio592811.class, 2);
    }

    private static void askTrackInfo(Audio592811 screen, int position) {
        // The row's menu entry with this exact label starts the lookup, which runs off the main
        // thread.
        trackMenu(screen, position, "Track info");
    }

    /** Waits for the screen's info lookup, then runs what it posted to the main thread. */
    private static void awaitInfo(Audio592811 screen) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // infoTask stays null when no lookup was started, as for a stream already recorded as
        // failed; then the first idle is all that is needed.
        if (screen.infoTask != null)
            screen.infoTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String info(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = (TextView) dialog.findViewById(id);
        // A hidden view maps to null, so a test can assert that a field is absent with assertNull
        // instead of reading stale text.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    /** Saves the playlist file the screen loads on opening. */
    private static void savePlaylist(String[] files, String[] titles, String[] types) throws Exception {
        // The same titles array is passed as the descriptions, so each saved track's description
        // equals its title; the id is the one the screen's bundled playlist uses.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio592811/playlist_1032416_671315_592811", null);
        Playlist playlist = expander.expand(files, titles, titles, types).getPlaylist();
        // The file name is the one the screen reads on opening, so this playlist replaces the
        // three bundled tracks for the test.
        new Playlist.PlaylistLoader(playlist).write(RuntimeEnvironment.getApplication(), "Audio592811_playlist.json");
    }

    @Test
    public void openedFromTheHomeScreenItListsItsTracks() {
        Audio592811 screen = open().get();
        assertEquals("Degung Instrumental", screen.getSupportActionBar().getTitle());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Third song", ((TextView) row(screen, 2).findViewById(R.id.track_name)).getText());
    }

    @Test
    public void tappingATrackPlaysIt() {
        Audio592811 screen = open().get();
        row(screen, 1).performClick();
        services.run();
        assertEquals(AudioService.PlaybackState.Playing, audio.get().getState());
        assertEquals("Second song", audio.get().getCurrentItem().title);
        assertEquals("Audio592811/playlist_1032416_671315_592811", audio.get().getPlaylist().id);
    }

    @Test
    public void trackInfoShowsTheTagsOfTheBundledFile() throws Exception {
        // The transform maps every file descriptor the retriever is given to the key "bundled
        // file", so the tags added below answer whichever asset the screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled file");
        DataSource file = DataSource.toDataSource("bundled file");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sambasunda");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Degung");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        Audio592811 screen = open().get();

        askTrackInfo(screen, 0);
        awaitInfo(screen);
        assertEquals("First song", info(R.id.title_text));
        assertEquals("Sambasunda", info(R.id.artist_text));
        assertEquals("Degung", info(R.id.album_text));
        assertEquals("2001", info(R.id.year_text));
        // Only a stream has a shoutcast line; for a bundled asset that view stays hidden.
        assertNull(info(R.id.shoutcast_text));
        // The description comes from the playlist item, not from the file's tags.
        assertEquals("One second of silence.", info(R.id.description_text));
    }

    @Test
    public void aFileThatCannotBeOpenedOrAnUnreachableStreamShowsTheTitleAlone() throws Exception {
        savePlaylist(new String[]{"missing.mp3", "http://127.0.0.1:1/stream"},
                new String[]{"Lost song", "Radio"}, new String[]{"ASSET", "STREAM"});
        Audio592811 screen = open().get();

        askTrackInfo(screen, 0);
        awaitInfo(screen);
        assertEquals("Lost song", info(R.id.title_text));
        assertNull(info(R.id.artist_text));

        // Robolectric prepares a dialog only when it creates it, so the fields tell what shows now.
        askTrackInfo(screen, 1);
        awaitInfo(screen);
        assertEquals("Radio", screen.trackInfoTitle);
        assertEquals("", screen.trackInfoShoutcast);
        // lastBadHtml keeps the address of the stream that failed; the repeated request below is
        // checked against it.
        assertEquals("http://127.0.0.1:1/stream", screen.lastBadHtml);
        // The stream that failed is not asked again.
        askTrackInfo(screen, 1);
        // A null task right after asking shows that no lookup was queued for the remembered
        // address.
        assertNull(screen.infoTask);
    }

    @Test
    public void theProgressDialogWithNoTrackPendingEndsWithAnError() {
        Audio592811 screen = open().get();
        // After a rotation during a lookup Android shows the progress dialog again on the new
        // screen, which has no track pending; Robolectric restores no dialogs, so it is shown here.
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        // The literal text here is the English value of the string resource that the Audio592770
        // test reads by id.
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }
}
