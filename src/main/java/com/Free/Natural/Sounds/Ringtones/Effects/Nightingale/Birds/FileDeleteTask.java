/*
 * A one-shot AsyncTask: deleting runs on a background thread and the result arrives through
 * onPostExecute. The callback must not be null, since it is called directly.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path it is given off the main thread, then hands the result to its
 * callback on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onResult(boolean result);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. delete gives false when there is no such file or it cannot
        // be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onResult(result);
    }
}
