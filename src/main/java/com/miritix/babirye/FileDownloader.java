/*
 * Runs as a started service: onStartCommand queues each download request on a single-thread
 * executor and handles CANCEL at once, while download does the transfer on the worker and reports
 * each state through LocalBroadcastManager. The active and cancelled sets are shared between the
 * main thread and the worker and track which uris are queued or running and which must stop. The
 * jobs counter lets whichever task finishes last stop the service.
 */
package com.miritix.babirye;

import static com.miritix.babirye.AudioCache.EXTRA_PREFIX;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads the extra FROM_URI to TO_PATH, one request after another, through the temp file
 * TO_PATH + ".tmp". The CANCEL action stops a queued or running download of FROM_URI. Every
 * broadcast echoes the request's extras. Extra names start with EXTRA_PREFIX.
 */
public class FileDownloader extends Service {
    private static final String BROADCAST = "com.miritix.babirye.FileDownloader.broadcast.";
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Uris queued or downloading; a uri is added before its task is queued, so a CANCEL that
     * arrives while the task still waits is honoured.
     */
    private final Set<String> active = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Requests accepted but not yet finished; the service stops when it drops to zero.
     */
    private final AtomicInteger jobs = new AtomicInteger();
    /**
     * stopSelf(int) stops the service only when given the most recent start id, so the newest one
     * is kept here.
     */
    private volatile int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        lastStartId = startId;
        String from = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        if ("com.miritix.babirye.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A cancel only marks a uri that is queued or running, and download polls the set.
            // With nothing to cancel and no jobs left, the service stops itself.
            if (from != null && active.contains(from))
                cancelled.add(from);
            else if (jobs.get() == 0)
                stopSelf(startId);
            return START_NOT_STICKY;
        }

        if (from != null)
            active.add(from);
        jobs.incrementAndGet();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    download(intent);
                } finally {
                    active.remove(from);
                    cancelled.remove(from);
                    // Runs on the worker after every download, whether it failed or not; clearing
                    // both sets here keeps a leftover cancel from stopping a later request for the
                    // same uri.
                    if (jobs.decrementAndGet() == 0)
                        stopSelf(lastStartId);
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdown refuses new tasks but lets queued and running downloads finish.
        executor.shutdown();
        super.onDestroy();
    }

    private Intent broadcast(Intent request, String name) {
        // The action is BROADCAST plus the state name, e.g. "...broadcast.DOWNLOADED". Copying the
        // request's extras lets a receiver match the reply to its FROM_URI.
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void download(Intent request) {
        String from = request.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        String to = request.getStringExtra(EXTRA_PREFIX + "TO_PATH");
        if (from == null || to == null) {
            send(broadcast(request, "ERROR"));
            return;
        }
        if (cancelled.contains(from)) {
            send(broadcast(request, "CANCELLED"));
            return;
        }
        File target = new File(to);
        // An existing target counts as done unless OVERWRITE is set, and then no network request
        // is made.
        if (target.exists() && !request.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false)) {
            send(broadcast(request, "DOWNLOADED"));
            return;
        }
        send(broadcast(request, "DOWNLOADING"));

        File temp = new File(to + ".tmp");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = request.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                send(broadcast(request, "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", "HTTP " + code + ": " + from));
                return;
            }
            String type = connection.getContentType();
            // Keeps the media type without parameters, lower-cased, so "Audio/MPEG; charset=x"
            // becomes "audio/mpeg". With no Content-Type it is the empty string.
            String mime = type != null ? type.split(";")[0].trim().toLowerCase() : "";
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mime)) {
                send(broadcast(request, "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", "Unacceptable content type " + mime + ": " + from));
                return;
            }

            // total is -1 when the server sends no length and goes out as TOTAL_BYTES unchanged.
            // lastProgress starts at 0, so the first chunk always reports progress.
            long total = connection.getContentLength(), done = 0, lastProgress = 0;
            boolean stopped = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // The cancel flag is checked before each read, and stopped records whether that is
                // why the loop ended; read returns -1 at end of stream.
                while (!(stopped = cancelled.contains(from)) && (n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        send(broadcast(request, "PROGRESS").putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done).putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Also catches a cancel that came after the last read; the partial temp file is
            // removed.
            if (stopped || cancelled.contains(from)) {
                temp.delete();
                send(broadcast(request, "CANCELLED"));
                return;
            }
            // The old target is deleted before the rename; if either step fails, the temp file is
            // removed too and ERROR is sent.
            if ((target.exists() && !target.delete()) || !temp.renameTo(target)) {
                temp.delete();
                send(broadcast(request, "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", "Unable to write " + to));
                return;
            }
            send(broadcast(request, "DOWNLOADED"));
        } catch (IOException e) {
            temp.delete();
            send(broadcast(request, "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.toString()));
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
