/*
 * Drives the Track info entry of Audio592756's track menu over a saved four-track playlist. It
 * checks the progress dialog, the info dialog that replaces it, and how each section is filled. A
 * local HttpServer answers the stream's status requests: statusPage sets the reply, statusRequests
 * counts the requests, and statusHeld can hold the reply back so a lookup is still running when
 * the progress dialog is cancelled. File tags come from the retriever's shadow, registered per
 * data source before the screen opens.
 */
package com.garrilia.mp3.lagu.sunda.offline;

import static com.garrilia.mp3.lagu.sunda.offline.ScreenServices.trackMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio592756's track context menu -> "Track info" -> progress dialog -> the info dialog. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String streamUrl;
    /**
     * Counts every request to the status path, including ones held by statusHeld.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    /**
     * Volatile because the server thread reads it; a test changes it before opening the screen.
     */
    private volatile String statusPage = "<html><body>3,1,9,100,2,128,Darso - Kembang Tanjung, live</body></html>";
    /**
     * A count of zero lets every reply go out at once; cancellingTheProgressDialogStopsTheLookup
     * swaps in a count of one to hold it.
     */
    private volatile CountDownLatch statusHeld = new CountDownLatch(0);
    private final ScreenServices services = new ScreenServices();

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            try {
                // Waits at most ten seconds; an interrupt leaves the exchange without a reply.
                statusHeld.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return;
            }
            byte[] body = statusPage.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The stream's own path; its status is read from /7.html on the same server.
        streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void tearDown() {
        // Releases any reply still held, so the handler thread is not left waiting when the server
        // stops.
        statusHeld.countDown();
        server.stop(0);
    }

    /** Opens the screen on a saved playlist: a bundled file, a remote file, a stream, a bundled file that is missing. */
    private Audio592756 open() throws Exception {
        // Rows in order: 0 is a bundled file, 1 a remote file on port 1, 2 the local stream, and 3
        // a bundled name absent from the assets.
        Playlist playlist = new Playlist("Audio592756/playlist_1032416_671315_592756", null, Arrays.asList(
                new AudioItem("song_2.mp3", "Second song", "Bundled", AudioItem.TrackType.ASSET),
                new AudioItem("http://127.0.0.1:1/remote.mp3", "Remote song", "", AudioItem.TrackType.REMOTE),
                new AudioItem(streamUrl, "Radio Sunda", "A live stream", AudioItem.TrackType.STREAM),
                new AudioItem("missing.mp3", "Lost song", "Not bundled", AudioItem.TrackType.ASSET)));
        playlist.ownerClass = Audio592756.class.getName();
        new Playlist.PlaylistLoader(playlist).write(app, "Audio592756_playlist.json");
        return services.open(Audio592756.class).get();
    }

    /** Long-presses the row and picks "Track info" from the track menu; returns the dialog then showing. */
    private static Dialog askTrackInfo(Audio592756 screen, int position) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Scrolling and idling lays out the row, since a RecyclerView has no view holder for a
        // position that is not laid out and row() would fail.
        recycler.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        trackMenu(screen, position, "Track info");
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for the lookup the screen started; returns the dialog showing after it. */
    private static Dialog awaitInfo(Audio592756 screen) throws Exception {
        // The task may be null, so only a lookup that exists is waited for; idling then shows
        // whatever it posted.
        if (screen.infoTask != null)
            screen.infoTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The text of the info dialog's section, null when the section is hidden. */
    private static String section(Dialog info, int textId, int headingId) {
        TextView text = (TextView) info.findViewById(textId);
        boolean shown = text.getVisibility() == View.VISIBLE;
        // Heading and text must be shown or hidden together; a mismatch fails the test.
        assertEquals(shown, info.findViewById(headingId).getVisibility() == View.VISIBLE);
        return shown ? text.getText().toString() : null;
    }

    @Test
    public void aBundledFilesTagsAreShownAndEmptySectionsHidden() throws Exception {
        AssetFileDescriptor asset = app.getAssets().openFd("Audio592756/song_2.mp3");
        // The screen opens its own descriptor of the file: the retriever's shadow knows it by its place.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        DataSource file = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nining Meida");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "1989");
        Audio592756 screen = open();

        // The progress dialog shows first, while the tags are read in the background.
        assertTrue(askTrackInfo(screen, 0) instanceof ProgressDialog);
        Dialog info = awaitInfo(screen);
        // The progress dialog is removed once the info dialog is ready.
        assertNull(shadowOf(screen).getDialogById(3));
        assertTrue(info.isShowing());
        assertEquals("Second song", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Nining Meida", section(info, R.id.artist_text, R.id.artist_heading));
        // No album tag was registered, so the album section and its heading are hidden rather than
        // shown empty.
        assertNull(section(info, R.id.album_text, R.id.album_heading));
        assertEquals("1989", section(info, R.id.year_text, R.id.year_heading));
        assertNull(section(info, R.id.shoutcast_text, R.id.shoutcast_heading));
        assertEquals("Bundled", section(info, R.id.description_text, R.id.description_heading));
    }

    @Test
    public void aRemoteFilesTagsAreShown() throws Exception {
        String url = "http://127.0.0.1:1/remote.mp3";
        // The shadow matches a URL data source by its string, so these tags apply to row 1.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Darso");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Kembang Tanjung");
        Audio592756 screen = open();

        askTrackInfo(screen, 1);
        Dialog info = awaitInfo(screen);
        assertEquals("Remote song", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Darso", section(info, R.id.artist_text, R.id.artist_heading));
        assertEquals("Kembang Tanjung", section(info, R.id.album_text, R.id.album_heading));
        assertNull(section(info, R.id.year_text, R.id.year_heading));
        assertNull(section(info, R.id.description_text, R.id.description_heading));
    }

    @Test
    public void aStreamsStatusIsReadFromItsServer() throws Exception {
        Audio592756 screen = open();

        askTrackInfo(screen, 2);
        Dialog info = awaitInfo(screen);
        String nl = System.getProperty("line.separator");
        // The title gains a blank line and then the song title from the status page; the comma
        // inside that song title is kept.
        assertEquals("Radio Sunda" + nl + nl + "Darso - Kembang Tanjung, live",
                ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        // From statusPage: 3 listeners with 2 unique, peak 9, maximum 100 and a bitrate of 128,
        // one value per line.
        assertEquals("Stream is online" + nl + "Listeners: 3 (2 unique)" + nl + "Peak listeners: 9" + nl
                + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps", section(info, R.id.shoutcast_text, R.id.shoutcast_heading));
        assertNull(section(info, R.id.artist_text, R.id.artist_heading));
        assertEquals("A live stream", section(info, R.id.description_text, R.id.description_heading));
    }

    @Test
    public void aStreamWhoseStatusCannotBeReadIsRememberedAndNotAskedAgain() throws Exception {
        // A page with no status line in it; the screen records the stream URL in lastBadHtml.
        statusPage = "<html><body>Not found</body></html>";
        Audio592756 screen = open();

        askTrackInfo(screen, 2);
        Dialog info = awaitInfo(screen);
        assertEquals("Radio Sunda", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertNull(section(info, R.id.shoutcast_text, R.id.shoutcast_heading));
        assertEquals(streamUrl, screen.lastBadHtml);
        info.dismiss();

        askTrackInfo(screen, 2);
        info = awaitInfo(screen);
        assertTrue(info.isShowing());
        assertEquals("Radio Sunda", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        // The second request for the same stream shows the dialog with the title alone and does
        // not ask the server again.
        assertEquals(1, statusRequests.get());
    }

    @Test
    public void aBundledFileThatCannotBeOpenedShowsTheTracksOwnFields() throws Exception {
        Audio592756 screen = open();

        // The missing asset cannot be opened, yet the info dialog still shows, filled from the
        // track's own title and description.
        askTrackInfo(screen, 3);
        Dialog info = awaitInfo(screen);
        assertTrue(info.isShowing());
        assertEquals("Lost song", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertNull(section(info, R.id.artist_text, R.id.artist_heading));
        assertEquals("Not bundled", section(info, R.id.description_text, R.id.description_heading));
    }

    @Test
    public void withNoPendingTrackTheProgressDialogGoesAndAToastTellsWhy() throws Exception {
        Audio592756 screen = open();

        // As after a restore that lost the track asked about.
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric's removeDialog forgets the dialog without dismissing it.
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup() throws Exception {
        // Holds the status reply, so the lookup is still waiting on the server when the dialog is
        // cancelled.
        statusHeld = new CountDownLatch(1);
        Audio592756 screen = open();

        Dialog progress = askTrackInfo(screen, 2);
        // Kept before the cancel, so the task can be checked whatever the screen does with its
        // field.
        InfoLoadTask task = screen.infoTask;
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertTrue(task.isCancelled());
        assertNull(screen.trackInfoItem);

        statusHeld.countDown();
        // Gives the released lookup time to finish in the background; idling then runs anything it
        // posted.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // No info dialog follows: the latest dialog is still the cancelled progress dialog, and
        // showingTrackInfo is false.
        assertEquals(progress, ShadowDialog.getLatestDialog());
        assertFalse(screen.showingTrackInfo);
    }
}
