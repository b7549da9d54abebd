package com.miritix.babirye;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file X.FILENAME from the app's files directory, hands the map over with
 * AudioCacheService.putCache and broadcasts LOADED, FILE_NOT_FOUND or ERROR, with X.FILENAME and
 * X.MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends Service {
    private static final String TAG = "AudioCacheLoader";
    private static final String X = AudioCacheSaver.X;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        final String filename = intent.getStringExtra(X + "FILENAME");
        AudioCacheSaver.FILES.execute(new Runnable() {
            @Override
            public void run() {
                String result = "ERROR";
                File file = getFileStreamPath(filename);
                try {
                    if (!file.exists()) {
                        result = "FILE_NOT_FOUND";
                    } else {
                        AudioCacheService.putCache(filename, AudioCacheMap.read(file, AudioCacheService.defaultCacheSize()));
                        result = "LOADED";
                    }
                } catch (IOException | JSONException | IllegalArgumentException e) {
                    Log.e(TAG, "Unable to load " + filename, e);
                }
                AudioCacheSaver.reply(AudioCacheLoader.this, new Intent("com.miritix.babirye.AudioCacheLoader.broadcast." + result)
                        .putExtras(intent), startId);
            }
        });
        return START_NOT_STICKY;
    }
}
