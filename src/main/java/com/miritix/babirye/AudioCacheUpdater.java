/*
 * Each request queues one job on the shared file thread. The job picks the map to change, pins the
 * key and marks it DOWNLOADED. It then registers the map with AudioCacheService.putCache and
 * writes it to the same file before replying through AudioCacheSaver.reply. Because loads, saves
 * and updates all share that thread, an update never interleaves with another read or write of a
 * cache file.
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
 * SET_DOWNLOADED: records the download of the extra KEY in the cache file AUDIO_CACHE_FILENAME
 * (the map held by AudioCacheService.getCache, else the file, else a new map), marks it downloaded
 * and pinned, and saves the file. Answers SAVED or ERROR with the request's extras echoed. Extra
 * names start with EXTRA_PREFIX.
 */
public class AudioCacheUpdater extends Service {
    private static final String TAG = "AudioCacheUpdater";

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
                String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
                String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
                try {
                    File file = getFileStreamPath(filename);
                    AudioCacheMap cache = AudioCacheService.getCache(filename);
                    // The held map takes priority over the file, so changes made since the last
                    // save are kept; a missing file starts an empty map with the default capacity.
                    if (cache == null)
                        cache = file.exists() ? AudioCacheMap.read(file, AudioCacheService.defaultCacheSize())
                                : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    // Pinning keeps the downloaded entry out of eviction however many uris are
                    // added later.
                    cache.setPinned(key, true);
                    // Notifies the map's statusListener only if it has one and the state really
                    // changes; a map just read or created has none.
                    cache.setState(key, CacheItem.CacheState.DOWNLOADED);
                    // Registered before the write, so the held map reflects the update even if the
                    // write then fails.
                    AudioCacheService.putCache(filename, cache);
                    cache.write(file);
                    result = "SAVED";
                } catch (IOException | JSONException | IllegalArgumentException e) {
                    Log.e(TAG, "Unable to record " + key + " in " + filename, e);
                }
                // Echoing the request's extras lets the receiver tell which key and file the
                // result is for.
                AudioCacheSaver.reply(AudioCacheUpdater.this, new Intent("com.miritix.babirye.AudioCacheUpdater.broadcast." + result)
                        .putExtras(intent), startId);
            }
        });
        return START_NOT_STICKY;
    }
}
