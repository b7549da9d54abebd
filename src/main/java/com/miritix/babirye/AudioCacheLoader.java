/*
 * Each start queues one job on the shared single file thread, so a load never overlaps a save or
 * an update. The job maps its outcome to one of three broadcast suffixes. It then answers through
 * AudioCacheSaver.reply, which also stops this start id.
 */
package com.miritix.babirye;

import static com.miritix.babirye.AudioCache.EXTRA_PREFIX;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file named by the extra FILENAME from the app's files directory, hands the map
 * over with AudioCacheService.putCache and broadcasts LOADED, FILE_NOT_FOUND or ERROR, with the
 * extras FILENAME and MERGE_AND_DELETE echoed. Extra names start with EXTRA_PREFIX.
 */
public class AudioCacheLoader extends Service {
    private static final String TAG = "AudioCacheLoader";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
        AudioCacheSaver.FILES.execute(new Runnable() {
            @Override
            public void run() {
                String result = "ERROR";
                // getFileStreamPath resolves the bare name inside the app's private files
                // directory.
                File file = getFileStreamPath(filename);
                try {
                    if (!file.exists()) {
                        result = "FILE_NOT_FOUND";
                    } else {
                        // The map read from disk gets the default capacity and no removal
                        // listener; a read or parse failure leaves the result at ERROR.
                        AudioCacheService.putCache(filename, AudioCacheMap.read(file, AudioCacheService.defaultCacheSize()));
                        result = "LOADED";
                    }
                } catch (IOException | JSONException | IllegalArgumentException e) {
                    Log.e(TAG, "Unable to load " + filename, e);
                }
                // putExtras copies every extra of the request, so the reply carries whatever the
                // sender put in, not just FILENAME and MERGE_AND_DELETE.
                AudioCacheSaver.reply(AudioCacheLoader.this, new Intent("com.miritix.babirye.AudioCacheLoader.broadcast." + result)
                        .putExtras(intent), startId);
            }
        });
        return START_NOT_STICKY;
    }
}
