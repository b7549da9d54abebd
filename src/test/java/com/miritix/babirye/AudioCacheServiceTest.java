/*
 * Exercises AudioCacheService against a local HttpServer that serves a 20000-byte pattern, an HTML
 * page, and a slow file held back by a latch. setUp records the cache broadcasts into a list and
 * puts null under three cache file names. It then creates the service. bind() reaches the instance
 * through its binder, points it at CURRENT and preloads SCREEN, which is the order the screen
 * uses. Tests start downloads, deletes, saves and preloads, then check the broadcasts, item
 * states, pins and files on disk.
 */
package com.miritix.babirye;

import static com.miritix.babirye.AudioCache.EXTRA_PREFIX;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** AudioCacheService with the services it starts, run as the system would run them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String ACTION = "com.miritix.babirye.AudioCache.action.";
    private static final String BROADCAST = "com.miritix.babirye.AudioCache.broadcast.";
    /**
     * CURRENT is the file the service records into, and SCREEN is the one that preload merges
     * from.
     */
    private static final String CURRENT = "audio_cache.dat", SCREEN = "Audio543911_cache.dat";

    /**
     * Filled in setUp with a repeating pattern so that misplaced bytes fail the array comparison.
     */
    private final byte[] audio = new byte[20000];
    /**
     * A single count that holds the slow answer's second half; the cancel test and tearDown
     * release it.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Volatile because a server thread writes it and the test thread reads it.
     */
    private volatile String acceptHeader;
    private HttpServer server;
    private String base;

    private Host host;
    private Application app;
    private AudioCacheService acs;
    private final List<Intent> broadcasts = new ArrayList<>();
    private BroadcastReceiver receiver;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < audio.length; i++)
            audio[i] = (byte) (i * 7);
        // Port 0 on loopback binds any free port; base reads the real one afterwards.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/audio/tone.wav", ex -> {
            acceptHeader = ex.getRequestHeaders().getFirst("Accept");
            answer(ex, "audio/wav", audio, audio.length);
        });
        server.createContext("/page.html", ex -> {
            byte[] page = "<html><body>not audio</body></html>".getBytes("UTF-8");
            answer(ex, "text/html; charset=utf-8", page, page.length);
        });
        // Sends 10000 of the 20000 bytes, then waits on the gate for the rest.
        server.createContext("/audio/slow.wav", ex -> answer(ex, "audio/wav", audio, audio.length / 2));
        // A cached pool lets a handler blocked on the gate leave the other paths free to answer.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        host = new Host();
        app = host.app;
        receiver = Host.recordBroadcasts(app, broadcasts, BROADCAST,
                "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "ERROR");
        for (String name : new String[]{CURRENT, SCREEN, "other.dat"})
            AudioCacheService.putCache(name, null);
        // The service exists before any test binds, so tests can set items on it before bind().
        host.service(AudioCacheService.class);
    }

    /** Sends the first part of the data, and the rest once the gate opens. */
    private void answer(HttpExchange ex, String type, byte[] data, int untilGate) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // The full length is declared even when the body is split, so the client waits for bytes
        // still behind the gate.
        ex.sendResponseHeaders(200, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data, 0, untilGate);
            // Flushing pushes the first part to the client before the handler blocks.
            out.flush();
            if (untilGate < data.length) {
                // The wait is bounded, and the rest is written whether or not the gate opened in
                // time.
                gate.await(10, TimeUnit.SECONDS);
                out.write(data, untilGate, data.length - untilGate);
            }
        } catch (IOException | InterruptedException e) {
            // the downloader has hung up
        }
    }

    @After
    public void tearDown() {
        // Opening the gate first lets a handler still blocked on it finish before the server
        // stops.
        gate.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        host.destroyAll();
    }

    /** Binds the service and connects as the screen's cache connection does. */
    private AudioCacheService bind() {
        // onBind with the START action returns a ServiceBinder; its serviceRef yields the running
        // instance.
        acs = (AudioCacheService) ((ServiceBinder) host.service(AudioCacheService.class).onBind(new Intent(ACTION + "START"))).serviceRef.get();
        acs.setCurrentFile(CURRENT);
        acs.preload(SCREEN);
        return acs;
    }

    /** The last broadcast of that name. */
    private Intent broadcast(String name) {
        // Returns the latest broadcast with that name, or null when none was sent.
        Intent last = null;
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(BROADCAST + name))
                last = intent;
        return last;
    }

    private Intent command(String action, String uri) {
        return new Intent(action, null, app, AudioCacheService.class).putExtra(EXTRA_PREFIX + "FROM_URI", uri);
    }

    @Test
    public void downloadEndsInDownloadedWithThePinnedFileAtTheCachePath() throws Exception {
        String uri = base + "/audio/tone.wav";
        assertTrue(bind().download(uri));
        host.await(() -> broadcast("DOWNLOADED") != null);

        assertEquals(uri, broadcast("DOWNLOADED").getStringExtra(EXTRA_PREFIX + "FROM_URI"));
        File file = new File(acs.getCachePath(uri));
        assertEquals(file.getPath(), broadcast("DOWNLOADED").getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        // No .tmp file is left beside the finished download.
        assertFalse(new File(file.getPath() + ".tmp").exists());
        assertTrue(acs.getItem(uri).pinned);
        assertEquals(CacheItem.CacheState.DOWNLOADED, acs.getItem(uri).state);
        assertEquals("audio/*", acceptHeader);
        // The service has left the foreground once the download finished.
        assertTrue(shadowOf(acs).isForegroundStopped());
    }

    @Test
    public void htmlAnswerIsRefusedWithError() throws Exception {
        String uri = base + "/page.html";
        assertTrue(bind().download(uri));
        // Binding also broadcasts an ERROR (no cache file yet); the download's names its uri.
        host.await(() -> broadcasts.stream().anyMatch(i -> i.getAction().equals(BROADCAST + "ERROR")
                && uri.equals(i.getStringExtra(EXTRA_PREFIX + "FILE"))
                && String.valueOf(i.getStringExtra(EXTRA_PREFIX + "ERROR_MESSAGE")).contains("text/html: " + uri)));

        // The HTML answer leaves the item in ERROR and unpinned, with neither the final file nor
        // the .tmp file on disk.
        assertEquals(CacheItem.CacheState.ERROR, acs.getItem(uri).state);
        assertFalse(new File(acs.getCachePath(uri)).exists());
        assertFalse(new File(acs.getCachePath(uri) + ".tmp").exists());
        assertFalse(acs.getItem(uri).pinned);
    }

    @Test
    public void cancelEndsInCancelled() throws Exception {
        String uri = base + "/audio/slow.wav";
        assertTrue(bind().download(uri));
        // Cancelling only after DOWNLOADING, while the handler holds half the data, hits a
        // transfer in progress.
        host.await(() -> broadcast("DOWNLOADING") != null);
        acs.cancelDownload(uri);
        host.run();
        // The gate opens after the cancel, so the handler can finish or see the hang-up.
        gate.countDown();
        host.await(() -> acs.getItem(uri).state == CacheItem.CacheState.CANCELLED);

        assertFalse(new File(acs.getCachePath(uri)).exists());
        assertFalse(new File(acs.getCachePath(uri) + ".tmp").exists());
        assertTrue(broadcasts.stream().noneMatch(i -> i.getAction().equals(BROADCAST + "DOWNLOADED")));
    }

    @Test
    public void deleteRemovesTheFileAndUnpins() throws Exception {
        String uri = base + "/audio/tone.wav";
        // A downloaded and pinned item with its file is built by hand, without any download.
        bind().setItemState(uri, CacheItem.CacheState.DOWNLOADED);
        acs.setItemPinned(uri, true);
        File file = new File(acs.getCachePath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), audio);

        // The delete arrives as a started command carrying FROM_URI, not as a call on the bound
        // instance.
        app.startService(command(ACTION + "DELETE", uri));
        host.await(() -> broadcast("DELETED") != null);

        assertFalse(file.exists());
        assertFalse(acs.getItem(uri).pinned);
        assertEquals(file.getPath(), broadcast("DELETED").getStringExtra(EXTRA_PREFIX + "TO_PATH"));
    }

    @Test
    public void savedCacheLoadsBack() throws Exception {
        String uri = base + "/audio/tone.wav";
        bind().setItemPinned(uri, true);
        acs.setItemState(uri, CacheItem.CacheState.DOWNLOADED);
        // SAVED names CURRENT, the file bind() selected.
        app.startService(new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class));
        host.await(() -> broadcast("SAVED") != null);
        assertEquals(CURRENT, broadcast("SAVED").getStringExtra(EXTRA_PREFIX + "FILENAME"));
        host.destroy(AudioCacheService.class);

        // With the held map emptied, the next bind must read CURRENT from disk.
        AudioCacheService.putCache(CURRENT, null);
        broadcasts.clear();
        bind();
        // Right after bind the item is not cached yet; it appears only once LOADED is broadcast.
        assertFalse(acs.isCached(uri));
        host.await(() -> broadcast("LOADED") != null);

        assertTrue(acs.isCached(uri));
        assertTrue(acs.getItem(uri).pinned);
        assertEquals(CacheItem.CacheState.DOWNLOADED, acs.getItem(uri).state);
    }

    @Test
    public void preloadMergesTheScreenFileIntoTheCurrentCacheAndDeletesIt() throws Exception {
        String saved = base + "/audio/saved.wav", current = base + "/audio/tone.wav";
        AudioCacheMap screen = new AudioCacheMap(10, null);
        screen.setPinned(saved, true);
        screen.setState(saved, CacheItem.CacheState.DOWNLOADED);
        // The screen's map is written to SCREEN before binding, so preload finds one saved, pinned
        // entry.
        screen.write(app.getFileStreamPath(SCREEN));

        host.service(AudioCacheService.class).setCurrentFile(CURRENT);
        // A QUEUED item in the current map tests that the merge keeps existing entries.
        host.service(AudioCacheService.class).setItemState(current, CacheItem.CacheState.QUEUED);
        bind();
        // Preload merges the file and then deletes it, so the wait covers both.
        host.await(() -> broadcast("LOADED") != null && !app.getFileStreamPath(SCREEN).exists());

        assertEquals(SCREEN, broadcast("LOADED").getStringExtra(EXTRA_PREFIX + "FILENAME"));
        assertTrue(acs.getItem(saved).pinned);
        assertEquals(CacheItem.CacheState.QUEUED, acs.getItem(current).state);
        assertNull(AudioCacheService.getCache(SCREEN));
        // With SCREEN gone, a second preload starts no AudioCacheLoader.
        host.started.clear();
        acs.preload(SCREEN);
        host.run();
        assertNull(host.lastStarted(AudioCacheLoader.class));
    }

    @Test
    public void entriesGatheredBeforeTheFirstFileAreKeptInItsNewMap() {
        String uri = base + "/audio/tone.wav";
        AudioCacheService service = host.service(AudioCacheService.class);
        // The pin is set before any current file exists and still holds after one is chosen.
        service.setItemPinned(uri, true);
        service.setCurrentFile(CURRENT);
        assertTrue(service.getItem(uri).pinned);
    }

    @Test
    public void downloadBegunUnderAnotherCacheFileIsRecordedInThatFile() throws Exception {
        String uri = base + "/audio/tone.wav";
        assertTrue(bind().download(uri));
        // The file is switched mid-download; the finished item is written into CURRENT through
        // AudioCacheUpdater and is missing from the new map.
        acs.setCurrentFile("other.dat");
        host.await(() -> broadcast("DOWNLOADED") != null);

        assertNotNull(host.lastStarted(AudioCacheUpdater.class));
        assertFalse(acs.isCached(uri));
        // Read straight from disk to confirm the download was recorded in the file that was
        // current when it began.
        CacheItem recorded = AudioCacheMap.read(app.getFileStreamPath(CURRENT), 10).getItem(uri);
        assertTrue(recorded.pinned);
        assertEquals(CacheItem.CacheState.DOWNLOADED, recorded.state);
    }

    @Test
    public void downloadWithoutNetworkIsRefused() throws Exception {
        bind();
        // Null network info means no active network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The refusal comes back as false, with no downloader started and no foreground
        // notification.
        assertFalse(acs.download(base + "/audio/tone.wav"));
        host.run();
        assertNull(host.lastStarted(FileDownloader.class));
        assertNull(shadowOf(acs).getLastForegroundNotification());
    }

    @Test
    public void fileAlreadyInTheCacheIsNotDownloadedAgain() throws Exception {
        String uri = base + "/audio/tone.wav";
        bind().setItemState(uri, CacheItem.CacheState.DOWNLOADED);
        File file = new File(acs.getCachePath(uri));
        file.getParentFile().mkdirs();
        // An empty file at the cache path plus the DOWNLOADED state is enough for the service to
        // answer ALREADY_IN_CACHE.
        new FileOutputStream(file).close();

        assertTrue(acs.download(uri));
        host.await(() -> broadcast("ALREADY_IN_CACHE") != null);
        assertNull(host.lastStarted(FileDownloader.class));
        // A cache hit leaves the item READY instead of DOWNLOADED.
        assertEquals(CacheItem.CacheState.READY, acs.getItem(uri).state);
        assertNull(shadowOf(acs).getLastForegroundNotification());
    }
}
