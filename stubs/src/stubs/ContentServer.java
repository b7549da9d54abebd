/*
 * Stand-in for the remote content servers that the app's playlists point at (a file host, a podcast
 * feed and a Shoutcast radio station). It runs on this machine only (127.0.0.1) and serves:
 *   /audio/<name>  the sound files in stubs/audio/
 *   /feed.xml      an RSS 2.0 podcast feed with one item per file in that folder
 *   /stream        an endless live stream (WAV, 8 kHz mono 8-bit) with Shoutcast ICY headers
 *   /7.html        the Shoutcast v1 status line, computed from the stream's listeners and clock
 * Start: java stubs/src/stubs/ContentServer.java [port]   (default 8765; 0 = a free port)
 * The app reaches it through the "content_server" setting.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ContentServer {
    public static final int DEFAULT_PORT = 8765;
    static final int SAMPLE_RATE = 8000;              // 8 kHz mono 8-bit: one byte a sample
    static final int BITRATE = SAMPLE_RATE * 8 / 1000; // kbit/s
    static final int MAX_LISTENERS = 32;
    static final int SONG_SECONDS = 20;               // the live "song" changes this often
    static final int[] SONG_PITCHES = {330, 392, 494, 587};
    static final String STATION = "Babirye Test Radio";

    private final HttpServer http;
    private final ExecutorService pool;
    private final File audioDir;
    private final long startMillis = System.currentTimeMillis();
    private final Set<String> uniqueListeners = new HashSet<String>();
    private int currentListeners;
    private int peakListeners;

    private ContentServer(int port) throws IOException {
        audioDir = new File("stubs/audio");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "content-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/audio/", this::audio);
        http.createContext("/feed.xml", this::feed);
        http.createContext("/stream", this::stream);
        http.createContext("/7.html", this::status);
        http.createContext("/", ex -> send(ex, 404, "text/plain", "Not found\n"));
        http.start();
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free port. */
    public static ContentServer start(int port) throws IOException {
        return new ContentServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        ContentServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Content server on http://127.0.0.1:" + server.port()
                + " serving " + server.audioDir.getAbsolutePath());
    }

    private File[] audioFiles() {
        File[] files = audioDir.listFiles((dir, name) -> name.endsWith(".wav"));
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    private void audio(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/audio/".length());
        File file = new File(audioDir, name);
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || !file.isFile()) {
            send(ex, 404, "text/plain", "No such file: " + name + "\n");
            return;
        }
        send(ex, 200, "audio/wav", Files.readAllBytes(file.toPath()));
    }

    private void feed(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "127.0.0.1:" + port();
        }
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n")
                .append("<title>Babirye Test Podcast</title>\n")
                .append("<link>http://").append(host).append("/feed.xml</link>\n")
                .append("<description>The sound files of the local content server</description>\n");
        for (File file : audioFiles()) {
            String name = file.getName();
            String title = name.substring(0, name.length() - ".wav".length());
            double seconds = Math.max(0, file.length() - 44) / (double) SAMPLE_RATE;
            xml.append("<item>\n<title>").append(title).append("</title>\n")
                    .append("<description>").append(title).append(String.format(", %.1f s of sound", seconds))
                    .append("</description>\n")
                    .append("<enclosure url=\"http://").append(host).append("/audio/").append(name)
                    .append("\" length=\"").append(file.length()).append("\" type=\"audio/wav\"/>\n")
                    .append("<guid>http://").append(host).append("/audio/").append(name).append("</guid>\n")
                    .append("</item>\n");
        }
        xml.append("</channel>\n</rss>\n");
        send(ex, 200, "application/rss+xml; charset=utf-8", xml.toString());
    }

    /** The live song's index, from the server's own clock. */
    private int songIndex() {
        return (int) ((System.currentTimeMillis() - startMillis) / 1000 / SONG_SECONDS) % SONG_PITCHES.length;
    }

    private String songTitle() {
        int i = songIndex();
        return "Live tone " + (i + 1) + " - " + SONG_PITCHES[i] + " Hz";
    }

    private void stream(HttpExchange ex) throws IOException {
        String client = ex.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(client);
        }
        try {
            ex.getResponseHeaders().set("Content-Type", "audio/wav");
            ex.getResponseHeaders().set("icy-name", STATION);
            ex.getResponseHeaders().set("icy-genre", "Test tones");
            ex.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            // Any Icy-MetaData request header is ignored and no icy-metaint is sent, so the title
            // shows only on /7.html, whereas a Shoutcast server asked for metadata interleaves
            // title blocks in the stream.
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            out.write(wavHeader(0x7fffffd0));
            byte[] chunk = new byte[SAMPLE_RATE / 10];
            long sample = 0;
            while (!Thread.currentThread().isInterrupted()) {
                int pitch = SONG_PITCHES[songIndex()];
                for (int i = 0; i < chunk.length; i++, sample++) {
                    chunk[i] = (byte) (128 + 50 * Math.sin(2 * Math.PI * pitch * sample / SAMPLE_RATE));
                }
                out.write(chunk);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away, or the server stops
        } finally {
            synchronized (this) {
                currentListeners--;
            }
            ex.close();
        }
    }

    private void status(HttpExchange ex) throws IOException {
        String line;
        synchronized (this) {
            // The stream-status field is fixed at 1, while a Shoutcast v1 server reports 0 when no
            // source feeds the station.
            line = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                    + uniqueListeners.size() + "," + BITRATE + "," + songTitle();
        }
        send(ex, 200, "text/html", "<html><body>" + line + "</body></html>");
    }

    /** A RIFF/WAVE header for 8 kHz mono 8-bit PCM with the given data length. */
    static byte[] wavHeader(int dataLength) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLength)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE)
                .putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLength);
        return b.array();
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
        ex.close();
    }
}
