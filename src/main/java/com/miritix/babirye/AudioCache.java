package com.miritix.babirye;

/**
 * The offline cache of audio files, as AudioCacheService keeps it.
 */
public interface AudioCache {
    /** Told whenever the state of a cached uri changes. */
    interface CacheStatusListener {
        void onStatusChanged(String filename, CacheItem.CacheState state);
    }
}
