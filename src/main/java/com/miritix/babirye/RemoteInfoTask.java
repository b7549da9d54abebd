/*
 * Reads only uris[0]; the retriever is always released in finally, and a RuntimeException from
 * setDataSource or tag reading yields null.
 */
package com.miritix.babirye;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote sound file into a TrackInfo, or null when they cannot be read.
 */
public class RemoteInfoTask extends InfoTask<String> {

    public RemoteInfoTask(InfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An empty header map selects the overload that takes a remote URI.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return AssetInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            AssetInfoTask.release(retriever);
        }
    }
}
