/*
 * An immutable snapshot of a stream's status, with every field set once in the constructor. The
 * shared EMPTY instance has every number zero, so its online field reads as offline as well; only
 * identity with empty() tells it apart from a real offline status.
 */
package com.miritix.babirye;

/**
 * The status of a Shoutcast stream, as its status page gives it.
 */
public class StreamMetadata {
    /**
     * Built once when the class loads and returned by every call to empty().
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    /** Non-zero while the stream is online. */
    public final int online;
    public final int currentListeners,
                     uniqueListeners,
                     peakListeners,
                     maxListeners,
                     bitrate;
    private final String streamTitle;

    public StreamMetadata(int online, int currentListeners, int uniqueListeners, int peakListeners,
                          int maxListeners, int bitrate, String streamTitle) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    /** The one instance that stands for "no metadata"; callers compare by identity. */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** The title now playing, never null. */
    public String getStreamTitle() {
        return streamTitle;
    }
}
