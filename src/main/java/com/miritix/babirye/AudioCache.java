/*
 * Holds only shared names: the extra prefix used by AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater, and the callback that AudioCacheMap.setState fires when a state changes.
 */
package com.miritix.babirye;

/**
 * The offline cache of audio files, as AudioCacheService keeps it.
 */
public interface AudioCache {
    /** The prefix of the extras that the cache service and the workers it starts exchange. */
    String EXTRA_PREFIX = "com.miritix.babirye.extra.";

    /** Told whenever the state of a cached uri changes. */
    interface CacheStatusListener {
        void onStatusChanged(String filename, CacheItem.CacheState state);
    }
}
