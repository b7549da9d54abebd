/*
 * Works as an AsyncTask: doInBackground tries each path on a worker thread, and onPostExecute
 * passes the combined result to the callback on the main thread, or drops it when no callback was
 * given.
 */
package com.miritix.babirye;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells the callback whether every one is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onFileDeleted(boolean ok);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean ok = true;
        for (String path : paths) {
            File file = new File(path);
            // A path that is already missing counts as deleted; only a file that exists and
            // refuses deletion makes the result false.
            if (file.exists() && !file.delete())
                ok = false;
        }
        return ok;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        if (callback != null)
            callback.onFileDeleted(ok);
    }
}
