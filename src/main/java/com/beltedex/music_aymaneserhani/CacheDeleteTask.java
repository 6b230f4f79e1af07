/*
 * Runs File.delete on AsyncTask's executor and passes the boolean result to CacheDeleteCallback on
 * the main thread.
 */
package com.beltedex.music_aymaneserhani;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a cached file off the main thread and hands the result to its callback on the main
 * thread.
 */
public class CacheDeleteTask extends AsyncTask<String, Void, Boolean> {

    private final CacheDeleteCallback callback;

    public CacheDeleteTask(CacheDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; delete returns false both for a missing file and for one
        // that cannot be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleted(deleted);
    }
}
