/*
 * Runs as an InfoTask over one asset descriptor. doInBackground points a MediaMetadataRetriever at
 * the descriptor's slice, and readTags copies four tags into a new TrackInfo. The finally block
 * releases the retriever and closes the descriptor on every path, including a failed read.
 */
package com.miritix.babirye;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled sound file into a TrackInfo, or null when they cannot be read. The
 * file descriptor is closed when done.
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor> {

    public AssetInfoTask(InfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor passed is read.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because an asset's descriptor can cover a larger
            // file, with the sound lying inside it at that offset.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                // Nothing is left to do with a descriptor that will not close.
            }
        }
    }

    /**
     * A tag the file lacks stays null in the TrackInfo, since extractMetadata returns null for an
     * absent key.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    /**
     * Swallows both kinds of exception, so a failing release inside the finally block cannot
     * replace the result or skip closing the descriptor.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // Released or not, the retriever is no longer used.
        }
    }
}
