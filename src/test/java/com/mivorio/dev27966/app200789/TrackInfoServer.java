/*
 * Serves fixed HTTP responses on a free local port for track-info tests, and waits on the main
 * looper for background work to finish. Every response goes through send, which counts it in hits.
 * The /slow.mp3 handler waits on the release latch, which stop opens before shutting the server
 * down. The static helpers load MP3 test resources from the classpath.
 */
package com.mivorio.dev27966.app200789;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Test helper for the track-info lookup: a local HTTP server on 127.0.0.1 serving an MP3 (/tone.mp3),
 * a web page (/page.html) and an MP3 that waits for {@link #release} (/slow.mp3), and a wait for
 * the background tasks.
 */
final class TrackInfoServer {

    final HttpServer server;
    /**
     * Counts the responses sent on all paths, so a test can check whether a URL was fetched at
     * all.
     */
    final AtomicInteger hits = new AtomicInteger();
    final CountDownLatch release = new CountDownLatch(1);

    TrackInfoServer() throws IOException {
        final byte[] mp3 = bytes("vbr_stereo.mp3");
        // Port 0 makes the system choose a free port, and uri reads it back. A backlog of 0
        // selects the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.mp3", ex -> send(ex, "audio/mpeg", mp3));
        server.createContext("/page.html", ex -> send(ex, "text/html", "<html><body>A page</body></html>".getBytes("UTF-8")));
        // The handler waits up to 10 s for release and then sends the MP3 anyway. If it is
        // interrupted, it sends at once.
        server.createContext("/slow.mp3", ex -> {
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            send(ex, "audio/mpeg", mp3);
        });
        // No executor is set, so requests are handled one at a time on the server's own thread. A
        // waiting /slow.mp3 request delays any request that comes after it.
        server.start();
    }

    String uri(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void stop() {
        // The latch is opened first so that a waiting /slow.mp3 handler can finish. stop(0) then
        // closes the server without waiting.
        release.countDown();
        server.stop(0);
    }

    private void send(HttpExchange ex, String type, byte[] body) throws IOException {
        hits.incrementAndGet();
        ex.getResponseHeaders().set("Content-Type", type);
        // Passing the body length sends a fixed Content-Length header; the MP3 and the page are
        // sent whole.
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static byte[] bytes(String name) throws IOException {
        try (InputStream in = TrackInfoServer.class.getResourceAsStream("/unnamed/" + name)) {
            return in.readAllBytes();
        }
    }

    /** Copies a test MP3 to a local file and returns its absolute path. */
    static String localFile(String name) throws IOException {
        File file = File.createTempFile("local", ".mp3");
        file.deleteOnExit();
        try (InputStream in = TrackInfoServer.class.getResourceAsStream("/unnamed/" + name)) {
            // REPLACE_EXISTING is needed because createTempFile has already created the file, and
            // copying onto it would otherwise fail.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file.getAbsolutePath();
    }

    /** Runs the main looper until the condition holds; the tasks work on background threads. */
    static void await(BooleanSupplier done) {
        // The deadline is 10 s of wall time, checked only after the condition, so a condition that
        // becomes true late still passes.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first delivers results that background threads posted to the main looper
            // before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interruption is turned into an AssertionError so that the test fails rather
                // than going on.
                throw new AssertionError(e);
            }
        }
    }
}
