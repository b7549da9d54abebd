/*
 * Checks that MetadataTask fetches a status page from the stream's own host and port, and parses
 * it. A local HttpServer answers only /7.html, with whatever is in page at that moment. fetch runs
 * the task, waits for it, idles the main looper so its callback runs, and returns what the
 * callback got. Three outcomes are shown: a status line parsed into StreamMetadata, the shared
 * empty instance for a page with no usable line, and null for an unreachable host.
 */
package com.miritix.babirye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MetadataTask reads the status line of the stream's own host, as the screens' track info shows it. */
@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {
    private HttpServer server;
    /**
     * The handler reads this on the server's thread while the test thread sets it, so it is
     * volatile.
     */
    private volatile String page;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; streamUri reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private Object fetch(String streamUri) throws Exception {
        // The sentinel tells a callback that was never called apart from one that passed null.
        final Object[] result = {"not called"};
        MetadataTask task = new MetadataTask(info -> result[0] = info);
        // get waits for the background part for up to ten seconds. The callback is then delivered
        // when the main looper is idled.
        task.execute(streamUri).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    private String streamUri() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @Test
    public void statusLineFieldsGoToTheirPlaces() throws Exception {
        // The title is everything after the sixth comma, so it keeps its own comma: "Band - Song,
        // Part 2".
        page = "<html><body>3,1,9,100,5,128,Band - Song, Part 2</body></html>";
        StreamMetadata metadata = (StreamMetadata) fetch(streamUri());
        assertEquals(3, metadata.currentListeners);
        assertEquals(1, metadata.online);
        assertEquals(9, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(5, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Band - Song, Part 2", metadata.getStreamTitle());
    }

    @Test
    public void pageWithoutStatusLineGivesEmpty() throws Exception {
        page = "<html><body>Server is down</body></html>";
        assertSame(StreamMetadata.empty(), fetch(streamUri()));
        // Seven fields that are not numbers also count as no status line.
        page = "<html><body>a,b,c,d,e,f,title</body></html>";
        assertSame(StreamMetadata.empty(), fetch(streamUri()));
    }

    @Test
    public void unreachableServerGivesNull() throws Exception {
        String uri = streamUri();
        // Stopping the server before fetching leaves nothing listening on the port, so the task
        // gets no response at all.
        server.stop(0);
        assertNull(fetch(uri));
    }
}
