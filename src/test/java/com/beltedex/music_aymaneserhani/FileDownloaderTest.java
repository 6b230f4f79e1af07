/*
 * Tests the audio download cache against a local HTTP server that is started on a free loopback
 * port before each test and stopped after it. The server's handler counts every request. It serves
 * a fixed 50000-byte audio body, slowly when the name ends in slow.mp3, an HTML page for page.mp3
 * and a 404 for missing.mp3. Each test sends a download intent through the host, waits with
 * settle, then checks the recorded broadcasts, the status the service reports and the cached file
 * on disk.
 */
package com.beltedex.music_aymaneserhani;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * Holds the expected file content, which every download is compared against, so it must be
     * filled before the server answers.
     */
    private final byte[] audio = new byte[50000];
    /**
     * Tests read this count to prove that a download made no network call.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private final AudioCacheHost host = new AudioCacheHost();
    /**
     * Field initializers run for each new test instance, so every test gets a fresh host and
     * service.
     */
    private final AudioCacheService service = host.start();
    private HttpServer server;

    @Before
    public void serve() throws IOException {
        // Seed 1 makes the bytes identical on every run, so a mismatch points at the download and
        // not the data.
        new Random(1).nextBytes(audio);
        // Port 0 lets the system pick a free port, which url reads back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    @After
    public void stopServing() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith("missing.mp3")) {
            // A length of -1 sends the headers with no body.
            exchange.sendResponseHeaders(404, -1);
        } else if (path.endsWith("page.mp3")) {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // Six is the byte length of "<html>", and the text/html type is what should turn this
            // 200 reply into an ERROR status.
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("<html>".getBytes());
        } else {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, audio.length);
            OutputStream body = exchange.getResponseBody();
            boolean slow = path.endsWith("slow.mp3");
            // The loop relies on the array length being a multiple of 1000, so 50 chunks cover all
            // 50000 bytes exactly.
            for (int sent = 0; sent < audio.length; sent += 1000) {
                body.write(audio, sent, 1000);
                body.flush();
                // With 50 chunks at 50 ms each, a slow response stays open about 2.5 seconds,
                // which leaves room for a cancel to land mid-transfer.
                if (slow) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
        exchange.close();
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * Waiting with settle lets the assertions see the finished outcome, not a download still in
     * flight.
     */
    private void download(String uri) throws InterruptedException {
        host.send(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri);
        host.settle();
    }

    @Test
    public void downloadCachesTheServedFile() throws Exception {
        String uri = url("song.mp3");

        download(uri);

        assertEquals(1, host.broadcasts(AudioCacheService.BROADCAST_DOWNLOADING).size());
        Intent downloaded = host.broadcasts(AudioCacheService.BROADCAST_DOWNLOADED).get(0);
        assertEquals(uri, downloaded.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertTrue(service.isCached(uri));
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(uri));
        assertArrayEquals(audio, Files.readAllBytes(new File(service.getCachePath(uri)).toPath()));
    }

    @Test
    public void downloadBroadcastsProgress() throws Exception {
        download(url("song.mp3"));

        // On the final progress broadcast, both the received count and the total must equal 50000.
        List<Intent> progress = host.broadcasts("com.beltedex.music_aymaneserhani.FileDownloader.broadcast.PROGRESS");
        Intent last = progress.get(progress.size() - 1);
        assertEquals(audio.length, last.getLongExtra("com.beltedex.music_aymaneserhani.extra.PROGRESS_BYTES", 0));
        assertEquals(audio.length, last.getLongExtra("com.beltedex.music_aymaneserhani.extra.TOTAL_BYTES", 0));
    }

    @Test
    public void cancelEndsDownloadWithoutFile() throws Exception {
        String uri = url("slow.mp3");
        // No settle here, so the cancel arrives while the slow file is still streaming.
        host.send(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri);

        host.cancel(service, uri);
        host.settle();

        assertEquals(CacheStatus.CANCELLED, service.getStatus(uri));
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getCachePath(uri)).exists());
    }

    @Test
    public void cachedFileIsReadyWithoutDownload() throws Exception {
        String uri = url("song.mp3");
        download(uri);
        // Resetting the count after the first download makes it measure only the second request.
        requests.set(0);

        download(uri);

        assertEquals(0, requests.get());
        assertEquals(CacheStatus.READY, service.getStatus(uri));
        assertEquals(1, host.broadcasts(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).size());
    }

    @Test
    public void noNetworkOrEmptyUriStartsNothing() throws Exception {
        // The empty URI is tried while the network is still up, so only its emptiness can reject
        // it. The active network is then cleared, so the second request can be rejected only for
        // lacking a network.
        download("");
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        download(url("song.mp3"));

        assertEquals(0, requests.get());
        // A false result shows that neither URI got any entry, not even ERROR.
        assertFalse(service.contains(""));
        assertFalse(service.contains(url("song.mp3")));
    }

    @Test
    public void htmlAnswerHttpErrorAndNoConnectionEndInError() throws Exception {
        // A file scheme URI is expected to fail just like the HTML reply and the 404.
        String noHttp = "file:///song.mp3";
        download(url("page.mp3"));
        download(url("missing.mp3"));
        download(noHttp);

        assertEquals(CacheStatus.ERROR, service.getStatus(url("page.mp3")));
        assertEquals(CacheStatus.ERROR, service.getStatus(url("missing.mp3")));
        assertEquals(CacheStatus.ERROR, service.getStatus(noHttp));
        assertFalse(service.isCached(noHttp));
        assertFalse(new File(service.getCachePath(url("page.mp3"))).exists());
        // Each of the three failed downloads sends one error broadcast.
        assertEquals(3, host.broadcasts(AudioCacheService.BROADCAST_ERROR).size());
    }
}
