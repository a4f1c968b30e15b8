/*
 * Tests AudioCacheService by calling onStartCommand directly, then running by reflection the
 * onHandleIntent of every helper IntentService the cache started, one at a time on the test thread
 * in start order. A JDK HttpServer on a free loopback port serves a 40000-byte tone, an HTML page
 * under an .mp3 name, and a slow stream that sends one copy of the tone, then waits on the release
 * latch before sending a second. A receiver on a freshly reset LocalBroadcastManager records every
 * cache broadcast, and names() turns them into short strings and clears them, so each test asserts
 * exactly what was sent since its last names() call. AsyncTasks run inline, and tearDown opens the
 * latch before destroying the service.
 */
package com.mivorio.dev27966.app200789;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * AudioCacheService driven by intents, its helper services run as Android runs an IntentService,
 * downloads served by a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Body of every audio response; filled with i * 7 wrapped to a byte, so the content varies and
     * byte-for-byte comparisons catch shifted or truncated data.
     */
    private static final byte[] TONE = new byte[40000];

    static {
        for (int i = 0; i < TONE.length; i++) {
            TONE[i] = (byte) (i * 7);
        }
    }

    /**
     * Counted down once the first copy of the slow body is flushed, so the cancel test knows a
     * download is under way.
     */
    private final CountDownLatch firstChunkSent = new CountDownLatch(1);
    /**
     * Holds the second half of /slow.mp3; the handler waits on it for at most 10 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * One instance per helper service type, reused by pump and the tests, so a later
     * onStartCommand (such as a cancel) reaches the same object that is handling the job.
     */
    private final Map<Class<?>, IntentService> workers = new HashMap<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes a free port; url() reads the real one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool rather than the default single thread, so a slow response held on the latch does
        // not block other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/tone.mp3", exchange -> reply(exchange, "audio/mpeg", TONE));
        // HTML content type under an audio-looking path: the refused-type case.
        server.createContext("/page.mp3", exchange -> reply(exchange, "text/html; charset=utf-8", "<html></html>".getBytes()));
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // A length of 0 sends the body chunked with no length, so the first copy reaches the
            // client before the handler blocks.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TONE);
                out.flush();
                firstChunkSent.countDown();
                release.await(10, TimeUnit.SECONDS);
                out.write(TONE);
            } catch (InterruptedException ignored) {
            }
        });
        server.start();
        // Services of earlier tests stay registered on the static LocalBroadcastManager: start anew.
        final java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // AsyncTasks run inline on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        final IntentFilter filter = new IntentFilter();
        // Every action the tests name; an action missing here would never reach the receiver and
        // so never show in names().
        for (String name : new String[]{"STATUS_CHANGE", "SAVED", "LOADED", "DOWNLOADING", "DOWNLOADED",
                "ALREADY_IN_CACHE", "CANCELLED", "ERROR", "DELETED"}) {
            filter.addAction("com.mivorio.dev27966.app200789.AudioCache.broadcast." + name);
        }
        // A filter without this category would reject broadcasts that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        startCacheService();
    }

    @After
    public void tearDown() {
        // Opened before destroy, so a slow handler still waiting is not left blocked for its 10
        // seconds.
        release.countDown();
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    /**
     * Sends a fixed Content-Length equal to the body size.
     */
    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Only created; each action is delivered later by a direct onStartCommand.
     */
    private void startCacheService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Calls onStartCommand with start id 1 instead of starting the service, so the action runs at
     * once; services it starts wait in the shadow app's queue for pump.
     */
    private void start(String action, String uri) {
        final Intent intent = new Intent(action, null, app, AudioCacheService.class);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        service.onStartCommand(intent, 0, 1);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private IntentService worker(Class<? extends IntentService> type) {
        if (!workers.containsKey(type)) {
            workers.put(type, Robolectric.buildService(type).create().get());
        }
        return workers.get(type);
    }

    /** Runs every service the cache started, on the worker path, until none is left. */
    private void pump() throws Exception {
        // Reflection because onHandleIntent is protected.
        final Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        for (Intent next = null; ; ) {
            // Idle first, so main-looper work can start further services before the queue is
            // checked; the loop ends only when the queue is empty after idling.
            idle();
            next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            final Class<?> type = Class.forName(next.getComponent().getClassName());
            // Intents addressed to AudioCacheService itself are dropped; only helper services are
            // run.
            if (type != AudioCacheService.class) {
                handle.invoke(worker(type.asSubclass(IntentService.class)), next);
            }
        }
    }

    /** The broadcasts so far as "NAME" or "STATUS_CHANGE:STATUS", then forgotten. */
    private List<String> names() {
        // LocalBroadcastManager delivers through the main looper, so pending broadcasts must be
        // run before reading the list.
        idle();
        final List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Keeps the text after the last dot: ".broadcast.STATUS_CHANGE" with status QUEUED
            // becomes "STATUS_CHANGE:QUEUED".
            final String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            final String status = intent.getStringExtra(AudioCacheService.EXTRA_STATUS);
            names.add(status == null ? name : name + ":" + status);
        }
        broadcasts.clear();
        return names;
    }

    /**
     * Runs a whole tone download and returns its URI, leaving its broadcasts for the caller to
     * read or clear.
     */
    private String downloadTone() throws Exception {
        final String uri = url("/tone.mp3");
        start(AudioCacheService.ACTION_DOWNLOAD, uri);
        pump();
        return uri;
    }

    @Test
    public void downloadFetchesTheFileMarksTheEntrySavesTheIndexAndAutoPlays() throws Exception {
        // Picking the index and draining its load and broadcasts first makes the list below start
        // with the download.
        service.setCurrentFile("download.dat");
        pump();
        names();
        final String uri = url("/tone.mp3");
        final Intent intent = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, true);
        // A broadcast PendingIntent for test.PLAY, expected as the first broadcast the shadow app
        // records.
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT,
                PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(intent, 0, 1);
        pump();

        assertArrayEquals(TONE, Files.readAllBytes(new File(service.getPath(uri)).toPath()));
        assertTrue(service.getItem(uri).cached);
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
        // SAVED comes last: the index is written after the download has finished.
        assertEquals(Arrays.asList("STATUS_CHANGE:QUEUED", "STATUS_CHANGE:DOWNLOADING", "DOWNLOADING",
                "STATUS_CHANGE:DOWNLOADED", "DOWNLOADED", "SAVED"), names());
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // Reads the index file back to show the downloaded flag was persisted, not only held in
        // memory.
        assertTrue(AudioCacheLoader.read(app, "download.dat").isDownloaded(uri));
    }

    @Test
    public void deleteRemovesTheDownloadedFileAndResetsTheEntry() throws Exception {
        final String uri = downloadTone();
        final String path = service.getPath(uri);
        names();
        start(AudioCacheService.ACTION_DELETE, uri);
        pump();

        assertFalse(new File(path).exists());
        assertFalse(service.getItem(uri).cached);
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
        // Read before names() clears the list: the last broadcast, DELETED, carries the removed
        // file's path.
        assertEquals(path, broadcasts.get(broadcasts.size() - 1).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertEquals(Arrays.asList("STATUS_CHANGE:READY", "DELETED"), names());
    }

    @Test
    public void saveCacheThenLoadCacheRestoresTheEntries() throws Exception {
        service.setCurrentFile("roundtrip.dat");
        pump();
        service.cacheMap.setFilename("k", "k.mp3");
        service.setDownloaded("k", true);
        service.setItemStatus("k", CacheItem.Status.DOWNLOADED);
        service.setProgress("k", 42);
        names();
        service.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE), 0, 1);
        pump();
        assertEquals(Arrays.asList("SAVED"), names());

        // A new service instance, with the map gone from memory, reads the file back.
        controller.destroy();
        // Dropping the static registry entry forces the new instance to read the map from the
        // file.
        AudioCacheService.registerCache("roundtrip.dat", null);
        startCacheService();
        service.setCurrentFile("roundtrip.dat");
        pump();
        final CacheItem item = service.getItem("k");
        assertTrue(item.cached);
        assertEquals("k.mp3", item.fileName);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(42, item.progress);
        assertTrue(names().contains("LOADED"));

        // LOAD_CACHE of a file that is gone answers with an error.
        app.getFileStreamPath("roundtrip.dat").delete();
        AudioCacheService.registerCache("roundtrip.dat", null);
        service.onStartCommand(new Intent(AudioCacheService.ACTION_LOAD_CACHE), 0, 1);
        pump();
        assertEquals(Arrays.asList("ERROR"), names());
    }

    @Test
    public void mergeAndDeleteFoldsTheOtherIndexInOnce() throws Exception {
        // A separate index whose only entry, "old", is downloaded.
        final AudioCacheMap own = new AudioCacheMap(null);
        own.setFilename("old", "old.mp3");
        own.setDownloaded("old", true);
        AudioCacheSaver.write(app, "own.dat", own);
        service.setCurrentFile("shared.dat");
        pump();
        service.setDownloaded("new", true);
        names();

        // Folds "old" into the current map and the shared registry, deletes own.dat and sends a
        // single LOADED.
        service.mergeAndDelete("own.dat");
        pump();
        assertTrue(service.isCached("old"));
        assertTrue(service.isCached("new"));
        assertTrue(AudioCacheService.getCache("shared.dat").isDownloaded("old"));
        assertFalse(app.getFileStreamPath("own.dat").exists());
        assertEquals(Arrays.asList("LOADED"), names());

        // Once merged, or once found missing, a name is never loaded again.
        AudioCacheSaver.write(app, "own.dat", own);
        // Rewriting own.dat does not bring it back, a missing name is tried once, and the current
        // index's own name is skipped too: no service starts and nothing is broadcast.
        service.mergeAndDelete("own.dat");
        service.mergeAndDelete("missing.dat");
        pump();
        service.mergeAndDelete("missing.dat");
        service.mergeAndDelete("shared.dat");
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(names().isEmpty());
    }

    @Test
    public void entriesMadeBeforeAnIndexIsChosenAreKeptInIt() throws Exception {
        // The download happens before any index is chosen, and the entry must survive the choice.
        final String uri = downloadTone();
        service.setCurrentFile("late.dat");
        pump();
        assertTrue(service.isCached(uri));
    }

    @Test
    public void downloadForAnotherIndexIsRecordedThereByTheUpdater() throws Exception {
        service.setCurrentFile("first.dat");
        pump();
        final String uri = url("/tone.mp3");
        start(AudioCacheService.ACTION_DOWNLOAD, uri);
        // The downloader job is taken off the queue before the index changes, so it still belongs
        // to first.dat.
        idle();
        final Intent job = shadowOf(app).getNextStartedService();
        service.setCurrentFile("second.dat");
        pump();
        names();

        ((FileDownloader) worker(FileDownloader.class)).onHandleIntent(job);
        pump();
        assertTrue(AudioCacheLoader.read(app, "first.dat").isDownloaded(uri));
        assertFalse(service.hasEntry(uri));
        assertTrue(names().contains("DOWNLOADED"));
        assertTrue(new File(AudioCacheService.getCache("first.dat").getPath(uri)).exists());
    }

    @Test
    public void alreadyCachedAnswersAtOnceUnlessTheFileIsGone() throws Exception {
        final String uri = downloadTone();
        names();
        // The second request for a cached URI starts no service and answers on the main looper.
        start(AudioCacheService.ACTION_DOWNLOAD, uri);
        assertNull(shadowOf(app).getNextStartedService());
        idle();
        assertEquals(Arrays.asList("STATUS_CHANGE:READY", "ALREADY_IN_CACHE"), names());

        // The downloaded flag alone is not enough: a missing file is fetched again.
        new File(service.getPath(uri)).delete();
        start(AudioCacheService.ACTION_DOWNLOAD, uri);
        pump();
        assertArrayEquals(TONE, Files.readAllBytes(new File(service.getPath(uri)).toPath()));
    }

    @Test
    public void aDownloadAnsweredFromTheCacheLeavesNoForegroundAndTheNextOneIsSaved() throws Exception {
        service.setCurrentFile("audio_cache.dat");
        pump();
        final String first = downloadTone();
        start(AudioCacheService.ACTION_DOWNLOAD, first);
        assertTrue(names().contains("ALREADY_IN_CACHE"));
        // The query string makes a second cache key for the same served file.
        final String second = url("/tone.mp3?second");
        start(AudioCacheService.ACTION_DOWNLOAD, second);
        pump();

        // After a download answered from the cache, the foreground state must still be stopped
        // once the next download ends.
        assertTrue(shadowOf(service).isForegroundStopped());
        final AudioCacheMap saved = AudioCacheLoader.read(app, "audio_cache.dat");
        assertTrue(saved.isDownloaded(first));
        assertTrue(saved.isDownloaded(second));
    }

    @Test
    public void offlineNothingIsQueuedOrDeleted() throws Exception {
        final String uri = downloadTone();
        final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network means offline: downloads and deletes are refused with no service
        // started.
        shadowOf(cm).setActiveNetworkInfo(null);
        final String other = url("/other.mp3");
        start(AudioCacheService.ACTION_DOWNLOAD, other);
        assertFalse(service.downloadQuiet(other));
        assertFalse(service.deleteItem(uri));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(service.hasEntry(other));
        assertTrue(new File(service.getPath(uri)).exists());
    }

    @Test
    public void refusedTypesAndHttpErrorsEndInErrorWithNoFile() throws Exception {
        // /page.mp3 is refused for its content type; /missing.mp3 has no context, so the JDK
        // server answers 404.
        for (String path : new String[]{"/page.mp3", "/missing.mp3"}) {
            final String uri = url(path);
            names();
            start(AudioCacheService.ACTION_DOWNLOAD, uri);
            pump();
            assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
            assertFalse(service.getItem(uri).cached);
            assertFalse(new File(service.getPath(uri)).exists());
            assertTrue(names().contains("ERROR"));
        }
    }

    @Test
    public void cancelStopsARunningOrQueuedDownload() throws Exception {
        final String uri = url("/slow.mp3");
        start(AudioCacheService.ACTION_DOWNLOAD, uri);
        idle();
        final Intent job = shadowOf(app).getNextStartedService();
        final FileDownloader downloader = (FileDownloader) worker(FileDownloader.class);
        // The download runs on its own thread, because the slow response blocks it until release
        // is counted down.
        final Thread running = new Thread(() -> downloader.onHandleIntent(job));
        running.start();
        assertTrue(firstChunkSent.await(10, TimeUnit.SECONDS));
        // Waits up to 500 x 10 ms for the DOWNLOADING status, idling so status updates posted to
        // the main looper are applied.
        for (int i = 0; i < 500 && service.getItem(uri).status != CacheItem.Status.DOWNLOADING; i++) {
            Thread.sleep(10);
            idle();
        }
        service.cancelDownload(uri);
        // The cancel intent the service started is handed to the same downloader instance while
        // its other thread is still in onHandleIntent.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Lets the server finish, so the blocked download can notice the cancel and end; join
        // waits at most 10 seconds.
        release.countDown();
        running.join(10000);
        idle();
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(uri).status);
        assertFalse(new File(service.getPath(uri)).exists());
        // Neither the finished file nor the partial ".part" file may be left behind.
        assertFalse(new File(service.getPath(uri) + ".part").exists());

        // Queued and cancelled before the downloader reaches it: nothing is fetched.
        start(AudioCacheService.ACTION_DOWNLOAD, uri);
        idle();
        final Intent queued = shadowOf(app).getNextStartedService();
        service.cancelDownload(uri);
        // The cancel reaches the downloader before it handles the queued job, which then must
        // fetch nothing.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
        downloader.onHandleIntent(queued);
        idle();
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(uri).status);

        // Only queued or running downloads can be cancelled.
        service.cancelDownload(uri);
        // The entry is now CANCELLED, so this cancel starts no service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void deleteOfAMissingFileResetsTheEntryWithNoBroadcast() throws Exception {
        final String uri = downloadTone();
        new File(service.getPath(uri)).delete();
        names();
        // Still true when the file is already gone: the entry is reset with a READY status change
        // but no DELETED broadcast.
        assertTrue(service.deleteItem(uri));
        idle();
        assertFalse(service.getItem(uri).cached);
        assertEquals(Arrays.asList("STATUS_CHANGE:READY"), names());
        // An entry that is not downloaded is not deleted.
        assertFalse(service.deleteItem(uri));
        assertFalse(service.deleteItem(url("/unknown.mp3")));
    }
}
