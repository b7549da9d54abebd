/*
 * Single-method callback through which a track's tag lookup hands its result back.
 */
package com.miritix.babirye;

/**
 * Receives the tags read from a track, or null when they could not be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
