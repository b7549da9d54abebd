/*
 * doInBackground takes one stream uri and builds the status page URL from the stream's protocol,
 * host and port. It fetches that page with ten-second connect and read timeouts, reads the whole
 * body as UTF-8 and hands it to parse, and the result goes to the InfoTask listener. Any I/O
 * failure or a reply other than 200 yields null.
 */
package com.miritix.babirye;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the Shoutcast v1 status line of a stream's server, the page /7.html on the stream's host:
 * {@code <html><body>CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG TITLE</body></html>}.
 * Hands over a StreamMetadata, StreamMetadata.empty() when the page holds no such line, or null
 * when the page cannot be read.
 */
public class MetadataTask extends InfoTask<String> {

    /** Receives the metadata of a stream, or the page and an error code when it has none. */
    public interface Listener {
        void onMetadata(StreamMetadata metadata);

        void onError(String html, int errorCode);
    }

    private static final int TIMEOUT_MS = 10000;

    public MetadataTask(InfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... streamUris) {
        try {
            URL stream = new URL(streamUris[0]);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) status.openConnection();
            // Shoutcast servers give the status page to browsers only, and the stream to others.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return null;
                return parse(read(connection.getInputStream()));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        try {
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
        } finally {
            in.close();
        }
        return out.toString("UTF-8");
    }

    static StreamMetadata parse(String html) {
        // The song title is the last field and may itself hold commas.
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Tags are stripped first, so "<html><body>3,1,9,64,2,128,Artist - Song,
        // Live</body></html>" gives seven fields with "Artist - Song, Live" last; fewer fields
        // means the page holds no status line.
        if (fields.length < 7)
            return StreamMetadata.empty();
        try {
            // The arguments are not in page order: page fields go in as 1, 0, 4, 2, 3, 5, then the
            // title. Any non-numeric field yields empty() rather than null.
            return new StreamMetadata(Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return StreamMetadata.empty();
        }
    }
}
