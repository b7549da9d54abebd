/*
 * Subclasses supply doInBackground for their own Params; this base only passes whatever that
 * returns to the listener on the main thread, and skips the call when no listener was given.
 */
package com.miritix.babirye;

import android.os.AsyncTask;

/**
 * Looks up the information of a track in the background and hands it to its listener on the main
 * thread: a StreamMetadata for a live stream, a TrackInfo for a file, or null on failure. A
 * cancelled task hands over nothing.
 */
public abstract class InfoTask<Params> extends AsyncTask<Params, Void, Object> {

    public interface Listener {
        void onInfoReady(Object info);
    }

    private final Listener listener;

    protected InfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Object info) {
        if (listener != null)
            listener.onInfoReady(info);
    }
}
