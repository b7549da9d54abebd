/*
 * Besides its own save job, supplies what the three cache services share. FILES is the single
 * thread on which every cache file is read or written, in the order submitted. startForeground
 * sets up the notification channel and the ongoing notification. reply broadcasts a result locally
 * and stops that one start request. A save looks up the map by file name, writes it as JSON
 * through AudioCacheMap.write and reports the outcome.
 */
package com.miritix.babirye;

import static com.miritix.babirye.AudioCache.EXTRA_PREFIX;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import org.json.JSONException;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes the cache map that AudioCacheService.putCache holds under the extra FILENAME to the file
 * of that name in the app's files directory, then broadcasts SAVED or ERROR with FILENAME. Extra
 * names start with EXTRA_PREFIX.
 */
public class AudioCacheSaver extends Service {
    private static final String TAG = "AudioCacheSaver";

    /** The cache files are read and written on this one thread, one job after another. */
    static final ExecutorService FILES = Executors.newSingleThreadExecutor();

    /** Started with startForegroundService, the cache services show this while they work. */
    static void startForeground(Service service, int id) {
        String channel = "audio_cache";
        // Notification channels exist only from API 26 on, and a channel must be in place before a
        // notification is posted to it there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(channel,
                    service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // The notification id comes from the caller, so the saver and the updater each keep their
        // own notification.
        service.startForeground(id, new NotificationCompat.Builder(service, channel)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(service.getString(R.string.app_name))
                .setOngoing(true).build());
    }

    static void reply(Service service, Intent reply, int startId) {
        // Every category on the intent must appear in a receiver's filter, so receivers must list
        // DEFAULT to get these replies.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).sendBroadcast(reply);
        // stopSelf(startId) stops the service only when this is its latest start, so replying to
        // an older request does not stop one still queued.
        service.stopSelf(startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // Called first in onStartCommand, since a service started with startForegroundService has
        // to go foreground shortly after it starts.
        startForeground(this, R.id.audio_cache_saver_notification);
        final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
        FILES.execute(new Runnable() {
            @Override
            public void run() {
                String result = "ERROR";
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                try {
                    // A name with no held map gives ERROR without touching the file.
                    if (cache != null) {
                        cache.write(getFileStreamPath(filename));
                        result = "SAVED";
                    }
                } catch (IOException | JSONException e) {
                    Log.e(TAG, "Unable to save " + filename, e);
                }
                reply(AudioCacheSaver.this, new Intent("com.miritix.babirye.AudioCacheSaver.broadcast." + result)
                        .putExtra(EXTRA_PREFIX + "FILENAME", filename), startId);
            }
        });
        return START_NOT_STICKY;
    }
}
