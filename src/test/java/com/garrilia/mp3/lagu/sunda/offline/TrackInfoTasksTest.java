/*
 * Runs LoadMetadataTask and AssetLoadTask on their own, without a screen, and checks the callbacks
 * they make when a stream's status or a file's tags cannot be read. Status pages come from a local
 * HttpServer started on demand. Unreadable files come from exceptions registered with the metadata
 * retriever's shadow.
 */
package com.garrilia.mp3.lagu.sunda.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The track info tasks on their own: what they hand over when the status or the tags cannot be had. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    /**
     * Created by the first serve call in a test and stopped after it; null when a test serves
     * nothing.
     */
    private HttpServer server;

    /** Serves each path with the status and body given, on 127.0.0.1; returns the base URL. */
    private String serve(final String path, final int status, final String body) throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port, which is read back from the address to
            // build the returned URL.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        // createContext rejects a path that is already registered, so a test that changes a path's
        // reply removes the old context first.
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            // The length is the body's byte count; for an empty body it is 0, which HttpServer
            // sends as a chunked reply with no data.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        if (server != null)
            server.stop(0);
    }

    /** Waits for the started task, then runs what it posted to the main thread. */
    private static void await(final AsyncTask<?, ?, ?> task) throws Exception {
        // The timeout turns a task that never finishes into a failure; idling the main looper then
        // runs the result delivery it posted.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records what a LoadMetadataTask hands over, in order. */
    private static final class Resolved implements LoadMetadataTask.ResolveCallback {
        final List<Object> calls = new ArrayList<>();

        @Override
        public void onResolved(final ResolvedTrack track) {
            calls.add(track);
        }

        @Override
        public void onResolveError(final String url, final int errorCode) {
            calls.add(url + " " + errorCode);
        }
    }

    @Test
    public void aStatusThatCannotBeHadIsReportedWithItsCauseThenResolvedEmpty() throws Exception {
        // The page answers 200 but its body holds no status line; this base URL with a trailing
        // slash is the stream address given to the task.
        String noStatus = serve("/7.html", 200, "<html><body>Not a status page</body></html>") + "/";
        Resolved callback = new Resolved();
        await(new LoadMetadataTask(callback).execute(noStatus));
        // The error comes first, carrying the exact URL passed in and the code; the shared empty
        // track follows and is checked by identity.
        assertEquals(noStatus + " " + LoadMetadataTask.ERROR_NO_STATUS, callback.calls.get(0));
        assertSame(ResolvedTrack.empty(), callback.calls.get(1));

        server.removeContext("/7.html");
        // A 404 on the status path gives the other code, ERROR_UNREADABLE, followed by the same
        // empty track.
        serve("/7.html", 404, "");
        callback.calls.clear();
        await(new LoadMetadataTask(callback).execute(noStatus));
        assertEquals(noStatus + " " + LoadMetadataTask.ERROR_UNREADABLE, callback.calls.get(0));
        assertSame(ResolvedTrack.empty(), callback.calls.get(1));
    }

    /** Records what a file task hands over. */
    private static final class Tags implements TrackInfoCallback {
        final List<TrackInfo> calls = new ArrayList<>();

        @Override
        public void onTrackInfo(final TrackInfo trackInfo) {
            calls.add(trackInfo);
        }
    }

    @Test
    public void aFileTheRetrieverCannotReadGivesNoTags() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        AssetFileDescriptor bad = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        // Registering the exception for this descriptor's data source makes the shadow retriever
        // throw when it is given the empty temp file.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad.getFileDescriptor(), 0, file.length()),
                new IllegalArgumentException("not an audio file"));
        Tags callback = new Tags();
        await(new AssetLoadTask(callback).execute(bad));
        assertEquals(1, callback.calls.size());
        // The task hands over a single callback with null rather than skipping the call.
        assertNull(callback.calls.get(0));
    }
}
