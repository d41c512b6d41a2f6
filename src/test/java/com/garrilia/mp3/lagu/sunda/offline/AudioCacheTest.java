/*
 * Exercises the audio cache services end to end under Robolectric. A local HttpServer serves a
 * whole song, an HTML page, a 404, and a slow 5 MiB body held back by a latch. A
 * LocalBroadcastManager receiver records every cache and downloader broadcast in the order they
 * arrive. A small scheduler starts services by intent, keeping one controller per class, and
 * routes the app's further service starts either back to itself or into otherStarts. Tests poll
 * until a broadcast arrives, then check files on disk, status sequences, the download notification
 * and the cache files that are saved, loaded, merged and switched.
 */
package com.garrilia.mp3.lagu.sunda.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * The audio cache: AudioCacheService and FileDownloader with their helper services, started by
 * intent the way Android starts them, fetching from an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every action, extra and class name the app defines, so each key below is P plus a
     * short suffix.
     */
    private static final String P = "com.garrilia.mp3.lagu.sunda.offline.";
    /**
     * Only these classes are started by the scheduler; any other service intent the app starts is
     * kept in otherStarts for inspection.
     */
    private static final List<Class<? extends Service>> CACHE_SERVICES = Arrays.asList(AudioCacheService.class,
            FileDownloader.class, AudioCacheLoader.class, AudioCacheSaver.class, AudioCacheUpdater.class);

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class name, mirroring Android's single instance per service.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * The start id last given to each class, compared with the id passed to stopSelf to tell when
     * an IntentService has drained its queue.
     */
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    private final List<Intent> otherStarts = new ArrayList<>();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Holds back the slow response; tearDown counts it down so a server thread still waiting can
     * finish.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final byte[] song = new byte[3000];
    /**
     * A single counter across all classes, so every start command gets a distinct id.
     */
    private int startId;
    private HttpServer server;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // (byte) i wraps every 256, for example 300 becomes 44, giving a non-uniform pattern that
        // a truncated or shifted copy would not match.
        for (int i = 0; i < song.length; i++) {
            song[i] = (byte) i;
        }
        // Port 0 lets the system choose a free port; url() reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> respond(exchange, 200, "audio/mpeg", song));
        server.createContext("/page.mp3", exchange -> respond(exchange, 200, "text/html; charset=utf-8", "<html></html>".getBytes()));
        server.createContext("/missing.mp3", exchange -> respond(exchange, 404, "text/plain", "gone".getBytes()));
        server.createContext("/slow.mp3", this::serveSlowly);
        // A cached pool lets the slow response block on the latch while other requests are still
        // served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"ALREADY_IN_CACHE", "DELETED", "DOWNLOADED", "DOWNLOADING", "ERROR", "LOADED", "SAVED", "STATUS_CHANGE"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(P + "FileDownloader.broadcast." + action);
        }
        // An intent matches only if the filter holds all of its categories, so broadcasts that
        // carry the default category still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Released first, so a handler blocked in serveSlowly can end before the server is
        // stopped.
        release.countDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        stopAll();
        server.stop(0);
    }

    private static void respond(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // Passing the body length fixes the Content-Length header before the body is written.
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** 5 MiB of audio; past the first progress report (2 MiB) it waits until the test releases it. */
    private void serveSlowly(HttpExchange exchange) throws IOException {
        int length = 5 * 1024 * 1024;
        // 2 MiB plus 8192 is 2,105,344 bytes, just past the 2 MiB mark, so the downloader sends
        // its first PROGRESS report before the server waits; the remaining 3,137,536 bytes of the
        // 5,242,880 follow after release.
        byte[] head = new byte[2 * 1024 * 1024 + 8192];
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(head);
            body.flush();
            release.await();
            body.write(new byte[length - head.length]);
        } catch (IOException | InterruptedException e) {
            // The client stopped reading.
        }
        exchange.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent cacheIntent(String action) {
        // An explicit component routes the start to AudioCacheService, and that component's class
        // name is what start() looks up.
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    private Intent downloadIntent(String uri) {
        return cacheIntent("DOWNLOAD").putExtra(P + "extra.FROM_URI", uri);
    }

    /** Starts a service as Android does: one instance per service class, created on its first start. */
    @SuppressWarnings("unchecked")
    private <T extends Service> T start(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            for (Class<? extends Service> type : CACHE_SERVICES) {
                if (type.getName().equals(name)) {
                    // The service is built with its first intent and created once; later starts of
                    // the same class reuse this controller.
                    controller = Robolectric.buildService(type, intent).create();
                }
            }
            running.put(name, controller);
        }
        lastStartIds.put(name, ++startId);
        // withIntent swaps in this start's intent, and startCommand delivers it with the fresh id,
        // as Android's onStartCommand would receive it.
        controller.withIntent(intent).startCommand(0, startId);
        return (T) controller.get();
    }

    /** Destroys every running service, as when the process ends. */
    private void stopAll() {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
    }

    /** Runs the main thread and the services the app starts until done holds. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // Gives up after 20 seconds, polling every 5 ms between rounds.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            // The first idle delivers broadcasts and posted work; the started services are then
            // run, and a second idle handles what those starts posted before done is checked.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                boolean ours = false;
                for (Class<? extends Service> type : CACHE_SERVICES) {
                    // The class name is compared against each cache service class; a match means
                    // the scheduler itself should run the intent.
                    ours |= type.getName().equals(next.getComponent().getClassName());
                }
                if (ours) {
                    start(next);
                } else {
                    otherStarts.add(next);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
    }

    /** True when the IntentService of the class has handled every intent it was started with. */
    private boolean handledAll(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = running.get(type.getName());
        // getStopSelfId is the id from the service's last stopSelf(int); once it equals the latest
        // start id, the last intent has been handled.
        return shadowOf(controller.get()).getStopSelfId() == lastStartIds.get(type.getName());
    }

    private Intent last(String action) {
        // Scans from the newest entry, so the latest matching broadcast wins; returns null when
        // none has arrived.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).getAction().equals(P + action)) {
                return received.get(i);
            }
        }
        return null;
    }

    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().equals(P + "AudioCache.broadcast.STATUS_CHANGE")) {
                // STATUS_CHANGE broadcasts are kept in order, so a test can assert the exact
                // sequence of states.
                statuses.add(intent.getStringExtra(P + "extra.STATUS"));
            }
        }
        return statuses;
    }

    private boolean notificationShown() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The download notification is looked up by its id; null means it was never posted or has
        // been cancelled.
        return shadowOf(manager).getNotification(R.id.audio_download_notification) != null;
    }

    private AudioCacheService download(String uri) throws InterruptedException {
        AudioCacheService service = start(downloadIntent(uri));
        await(() -> last("AudioCache.broadcast.DOWNLOADED") != null);
        return service;
    }

    @Test
    public void downloadFetchesTheTrackIntoTheCacheAndSendsTheAutoplayIntent() throws Exception {
        String uri = url("/song.mp3");
        // A PLAY intent for AudioService, which is not a cache service, so when the cache fires it
        // the start lands in otherStarts, as checked last.
        PendingIntent play = PendingIntent.getService(app, 1,
                new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService"), PendingIntent.FLAG_IMMUTABLE);
        AudioCacheService service = start(downloadIntent(uri)
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", play));
        // The notification is already up right after the start command, before any bytes arrive.
        assertTrue(notificationShown());

        await(() -> last("AudioCache.broadcast.DOWNLOADED") != null);
        Intent downloaded = last("AudioCache.broadcast.DOWNLOADED");
        String path = downloaded.getStringExtra(P + "extra.TO_PATH");
        assertEquals(uri, downloaded.getStringExtra(P + "extra.FROM_URI"));
        // The file lands in the "audio" folder of the external cache directory.
        assertEquals(new File(app.getExternalCacheDir(), "audio"), new File(path).getParentFile());
        assertArrayEquals(song, Files.readAllBytes(new File(path).toPath()));
        assertEquals(path, last("AudioCache.broadcast.DOWNLOADING").getStringExtra(P + "extra.TO_PATH"));
        assertNotNull(last("FileDownloader.broadcast.PROGRESS"));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        assertTrue(service.isCached(uri));
        // The notification has been cancelled once the download ended.
        assertFalse(notificationShown());
        assertEquals(P + "audio.action.PLAY", otherStarts.get(0).getAction());
    }

    @Test
    public void trackAlreadyInTheCacheIsNotFetchedAgain() throws Exception {
        String uri = url("/song.mp3");
        AudioCacheService service = download(uri);
        // Cleared so that only the second request's broadcasts are checked.
        received.clear();

        start(downloadIntent(uri));
        await(() -> last("AudioCache.broadcast.ALREADY_IN_CACHE") != null);
        assertEquals(service.getPath(uri), last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertNull(last("FileDownloader.broadcast.DOWNLOADING"));
        // A single READY status with no QUEUED shows the second request was answered from the map
        // without queueing a fetch.
        assertEquals(Arrays.asList("READY"), statuses());
        assertFalse(notificationShown());
    }

    @Test
    public void refusedContentTypeAndServerErrorGiveError() throws Exception {
        // Each case pairs a path with text expected in the error message: the refused content
        // type, or the status code.
        String[][] cases = {{"/page.mp3", "text/html"}, {"/missing.mp3", "404"}};
        for (String[] pathAndMessage : cases) {
            received.clear();
            String uri = url(pathAndMessage[0]);
            AudioCacheService service = start(downloadIntent(uri));
            await(() -> last("AudioCache.broadcast.ERROR") != null);
            assertTrue(last("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains(pathAndMessage[1]));
            assertEquals(CacheItem.CacheItemState.ERROR, service.getItem(uri).state);
            // No partial file is left at the cache path after a failure.
            assertFalse(new File(service.getPath(uri)).exists());
            assertFalse(notificationShown());
        }
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        String uri = url("/slow.mp3");
        AudioCacheService service = start(downloadIntent(uri));
        // The first progress report means the server is now blocked on the latch mid-body, so the
        // download is still running when it is cancelled.
        await(() -> last("FileDownloader.broadcast.PROGRESS") != null);

        service.cancelDownload(uri);
        await(() -> last("FileDownloader.broadcast.CANCELLED") != null);
        // Released after the cancel so the server thread ends; the test then waits for
        // FileDownloader to finish every intent before checking.
        release.countDown();
        await(() -> handledAll(FileDownloader.class));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "CANCELLED"), statuses());
        // A cancel is reported as CANCELLED, never as an error.
        assertNull(last("AudioCache.broadcast.ERROR"));
        assertFalse(new File(service.getPath(uri)).exists());
        assertFalse(notificationShown());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = url("/song.mp3");
        AudioCacheService service = download(uri);
        String path = service.getPath(uri);

        start(cacheIntent("DELETE").putExtra(P + "extra.FROM_URI", uri));
        await(() -> last("AudioCache.broadcast.DELETED") != null);
        assertEquals(path, last("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        // After a delete the item stays tracked, with state READY while isCached is false.
        assertEquals(CacheItem.CacheItemState.READY, service.getItem(uri).state);
    }

    @Test
    public void saveCacheWritesTheMapThatTheNextProcessLoads() throws Exception {
        String uri = url("/song.mp3");
        AudioCacheService first = start(cacheIntent("START"));
        first.switchFile("saved_cache.dat");
        // The file does not exist yet.
        await(() -> last("AudioCache.broadcast.ERROR") != null);
        // The entry is set directly without any download, and SAVE_CACHE then writes it to
        // saved_cache.dat.
        first.setDownloaded(uri, true);
        first.setStatus(uri, CacheItem.CacheItemState.DOWNLOADED);
        start(cacheIntent("SAVE_CACHE"));
        await(() -> last("AudioCache.broadcast.SAVED") != null);
        assertEquals("saved_cache.dat", last("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));

        // Destroying the services stands in for the process ending, so the second service has to
        // read the saved file to know the entry.
        stopAll();
        AudioCacheService.registerCacheMap("saved_cache.dat", null);
        AudioCacheService second = start(cacheIntent("START"));
        second.switchFile("saved_cache.dat");
        await(() -> last("AudioCache.broadcast.LOADED") != null);
        assertTrue(second.isCached(uri));
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, second.getItem(uri).state);

        received.clear();
        // LOAD_CACHE reads the current file again and reports its name in the broadcast.
        start(cacheIntent("LOAD_CACHE"));
        await(() -> last("AudioCache.broadcast.LOADED") != null);
        assertEquals("saved_cache.dat", last("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
    }

    @Test
    public void preloadMergesAnOlderCacheFileOnce() throws Exception {
        String uri = url("/song.mp3");
        try (OutputStream out = app.openFileOutput("old_cache.dat", Context.MODE_PRIVATE)) {
            // An older cache file with one entry marked downloaded; its file name resolves under
            // the external cache's audio folder, as checked below.
            out.write(("{\"" + uri + "\":{\"state\":\"DOWNLOADED\",\"downloaded\":true,\"fileName\":\"old_song.mp3\",\"progress\":0}}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        AudioCacheService service = start(cacheIntent("START"));
        service.switchFile("merged_cache.dat");
        await(() -> last("AudioCache.broadcast.ERROR") != null);

        service.preload("old_cache.dat");
        // The merge ends only when LOADED has arrived and the old file has also been deleted.
        await(() -> last("AudioCache.broadcast.LOADED") != null && !app.getFileStreamPath("old_cache.dat").exists());
        assertEquals("old_cache.dat", last("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(service.isCached(uri));
        assertEquals(new File(app.getExternalCacheDir(), "audio/old_song.mp3").getPath(), service.getPath(uri));

        service.preload("old_cache.dat");
        // With the old file gone, a second preload queues no service start.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadEndingAfterASwitchIsWrittenToItsOwnCacheFile() throws Exception {
        String uri = url("/slow.mp3");
        AudioCacheService service = start(cacheIntent("START"));
        service.switchFile("first_cache.dat");
        await(() -> last("AudioCache.broadcast.ERROR") != null);
        start(downloadIntent(uri));
        await(() -> last("FileDownloader.broadcast.PROGRESS") != null);

        // Switching while the slow download is still in flight: its result must go to the file
        // that was current when it started.
        service.switchFile("second_cache.dat");
        release.countDown();
        await(() -> last("AudioCache.broadcast.DOWNLOADED") != null);
        // The new file's map does not track the URI, while the first file read from disk holds it
        // with the downloaded path.
        assertFalse(service.isTracked(uri));
        AudioCacheMap first = AudioCacheLoader.read(app, "first_cache.dat");
        assertTrue(first.isCached(uri));
        assertEquals(last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"), first.getPath(uri));
        assertFalse(notificationShown());
    }

    @Test
    public void downloaderFetchesOneFilePerIntentAndCopiesTheExtras() throws Exception {
        File dir = app.getExternalCacheDir();
        for (String name : new String[] {"a.mp3", "b.mp3"}) {
            // FileDownloader is started directly, one intent per file; the "caller" extra is an
            // arbitrary key that the downloader must copy onto its broadcasts.
            start(new Intent(app, FileDownloader.class)
                    .putExtra(P + "extra.FROM_URI", url("/song.mp3"))
                    .putExtra(P + "extra.TO_PATH", new File(dir, name).getPath())
                    .putExtra("caller", name));
        }
        // Waits until both intents are handled, since the downloader handles them one after
        // another.
        await(() -> handledAll(FileDownloader.class));

        for (String name : new String[] {"a.mp3", "b.mp3"}) {
            List<String> actions = new ArrayList<>();
            for (Intent intent : received) {
                if (name.equals(intent.getStringExtra("caller"))) {
                    // Strips the prefix so only the short action name is compared.
                    actions.add(intent.getAction().substring((P + "FileDownloader.broadcast.").length()));
                    assertEquals(url("/song.mp3"), intent.getStringExtra(P + "extra.FROM_URI"));
                }
            }
            assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions);
            assertArrayEquals(song, Files.readAllBytes(new File(dir, name).toPath()));
        }
        Intent progress = last("FileDownloader.broadcast.PROGRESS");
        // With the 3000-byte song, the last progress report shows 3000 bytes of 3000.
        assertEquals(song.length, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(song.length, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));

        // A directory as the target: the file is named after the source address.
        start(new Intent(app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", url("/song.mp3"))
                .putExtra(P + "extra.TO_PATH", dir.getPath()));
        await(() -> handledAll(FileDownloader.class));
        assertArrayEquals(song, Files.readAllBytes(new File(dir, "song.mp3").toPath()));
    }

    @Test
    public void downloaderWithoutTargetPathGivesError() throws Exception {
        start(new Intent(app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", url("/song.mp3"))
                .putExtra("caller", "test"));
        await(() -> last("FileDownloader.broadcast.ERROR") != null);
        Intent error = last("FileDownloader.broadcast.ERROR");
        assertEquals(app.getString(R.string.error_invalid_parameters), error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        // The caller's extra is copied onto the error broadcast too, so the sender can match the
        // failure to its request.
        assertEquals("test", error.getStringExtra("caller"));
    }
}
