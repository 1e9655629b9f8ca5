/*
 * Tests downloads into the audio cache against a local HTTP server, whose replies show in each
 * response what the client can expect: audio, HTML or not found. The server starts first so its
 * port is known, then the host and the cache service start. A download is sent either as a
 * DOWNLOAD intent or through downloadItem, and the tests wait for the result broadcasts. They
 * check where the file lands, what it holds, whether its item is cached and which status it has.
 * The last test switches cache files while a download is running and checks that the result goes
 * into the file that was current when the download was queued.
 */
package com.torvalin.djmonkey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    static final String ACTION = "com.torvalin.djmonkey.AudioCache.action.";
    static final String EXTRA = "com.torvalin.djmonkey.extra.";

    AndroidHost host;
    HttpServer server;
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;

    /** Serves /NAME.mp3 as audio with NAME as its body, /page.html as text/html, else 404. */
    @Before
    public void serveAndStart() throws Exception {
        // Port 0 lets the system pick a free port; url reads it back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String type = path.endsWith(".mp3") ? "audio/mpeg" : path.equals("/page.html") ? "text/html; charset=utf-8" : null;
            // Every reply's body is its own path, so the file downloaded for "/a.mp3" holds the
            // six bytes of "/a.mp3".
            byte[] body = path.getBytes(StandardCharsets.UTF_8);
            if (type != null) {
                exchange.getResponseHeaders().set("Content-Type", type);
            }
            // A 404 still sends the path as its body, with no content type set.
            exchange.sendResponseHeaders(type != null ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        host = new AndroidHost();
        controller = host.start(AudioCacheService.class, new Intent(ACTION + "START"));
        service = controller.get();
    }

    @After
    public void stop() {
        // Stopping with delay 0 closes the server at once after each test.
        server.stop(0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    Intent download(String path) {
        return new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url(path));
    }

    @Test
    public void tracksLandInTheCacheAndAutoplay() throws Exception {
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        // This download goes through onStartCommand with startId 2 and carries a pending broadcast
        // to send for autoplay once it is done.
        controller.withIntent(download("/a.mp3").putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay)).startCommand(0, 2);
        // True means the download was accepted.
        assertTrue(service.downloadItem(url("/b.mp3")));
        host.await(AndroidHost.CACHE + "DOWNLOADED");
        // Each await removes its broadcast, so the second takes the other download's DOWNLOADED.
        host.await(AndroidHost.CACHE + "DOWNLOADED");

        for (String path : new String[] {"/a.mp3", "/b.mp3"}) {
            assertTrue(service.isItemCached(url(path)));
            assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url(path)).status);
            File file = new File(service.getItemPath(url(path)));
            assertEquals(service.getCachePath(), file.getParent());
            // The file holds what the server sent, which is the path's bytes.
            assertArrayEquals(path.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(file.toPath()));
        }
        // The autoplay intent goes out as an ordinary broadcast, not a local one, so it shows in
        // Robolectric's record of the app's broadcasts.
        assertEquals("test.PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

        // A URL already cached is not fetched again; ALREADY_IN_CACHE gives the existing path.
        controller.withIntent(download("/a.mp3")).startCommand(0, 3);
        Intent already = host.await(AndroidHost.CACHE + "ALREADY_IN_CACHE");
        assertEquals(service.getItemPath(url("/a.mp3")), already.getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
        // An empty URL is refused, and the service stays out of the foreground.
        assertFalse(service.downloadItem(""));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAndMissingAnswersGiveError() throws Exception {
        for (String path : new String[] {"/page.html", "/missing"}) {
            controller.withIntent(download(path)).startCommand(0, 2);
            host.await(AndroidHost.CACHE + "ERROR");
            assertFalse(service.isItemCached(url(path)));
            assertEquals(CacheItem.Status.ERROR, service.getItem(url(path)).status);
            assertFalse(new File(service.getItemPath(url(path))).exists());
        }
    }

    @Test
    public void downloadForACacheFileNotCurrentGoesToTheUpdater() throws Exception {
        // Saves the still empty map as "before", so that a file exists to switch to.
        controller.withIntent(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "before"))
                .startCommand(0, 2);
        host.await(AndroidHost.CACHE + "SAVED");
        service.switchCache("before", false);
        // Queued while "before" is current; the switch below happens while the download may still
        // be running.
        service.downloadItem(url("/a.mp3"));
        service.switchCache("after", false);

        Intent downloaded = host.await(AndroidHost.CACHE + "DOWNLOADED");
        assertEquals(url("/a.mp3"), downloaded.getStringExtra(EXTRA + "FROM_URI"));
        // The map now current, "after", has no record of the download; it was written into
        // "before" instead.
        assertFalse(service.isItemCached(url("/a.mp3")));
        AudioCacheMap before = AudioCacheLoader.read(host.app, "before");
        assertTrue(before.isCached(url("/a.mp3")));
        assertEquals(CacheItem.Status.DOWNLOADED, before.getItem(url("/a.mp3")).status);
        // The path recorded in "before" is the one the broadcast reported.
        assertEquals(downloaded.getStringExtra(EXTRA + "TO_PATH"), before.getPath(url("/a.mp3")));
    }
}
