package com.miritix.babirye;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records the download of X.KEY in the cache file X.AUDIO_CACHE_FILENAME (the map
 * held by AudioCacheService.getCache, else the file, else a new map), marks it downloaded and
 * pinned, and saves the file. Answers SAVED or ERROR with the request's extras echoed.
 */
public class AudioCacheUpdater extends Service {
    private static final String TAG = "AudioCacheUpdater";
    private static final String X = AudioCacheSaver.X;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        AudioCacheSaver.startForeground(this, R.id.audio_cache_updater_notification);
        AudioCacheSaver.FILES.execute(new Runnable() {
            @Override
            public void run() {
                String result = "ERROR";
                String filename = intent.getStringExtra(X + "AUDIO_CACHE_FILENAME");
                String key = intent.getStringExtra(X + "KEY");
                try {
                    File file = getFileStreamPath(filename);
                    AudioCacheMap cache = AudioCacheService.getCache(filename);
                    if (cache == null)
                        cache = file.exists() ? AudioCacheMap.read(file, AudioCacheService.defaultCacheSize())
                                : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    cache.setPinned(key, true);
                    cache.setState(key, CacheItem.CacheState.DOWNLOADED);
                    AudioCacheService.putCache(filename, cache);
                    cache.write(file);
                    result = "SAVED";
                } catch (IOException | JSONException | IllegalArgumentException e) {
                    Log.e(TAG, "Unable to record " + key + " in " + filename, e);
                }
                AudioCacheSaver.reply(AudioCacheUpdater.this, new Intent("com.miritix.babirye.AudioCacheUpdater.broadcast." + result)
                        .putExtras(intent), startId);
            }
        });
        return START_NOT_STICKY;
    }
}
