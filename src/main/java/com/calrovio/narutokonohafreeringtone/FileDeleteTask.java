/*
 * Deletes the given paths on a worker thread and reports one combined result on the main thread.
 */
package com.calrovio.narutokonohafreeringtone;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread; the listener hears whether all of them are gone. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteResultListener {
        void onResult(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A path counts as gone when delete succeeds or the file no longer exists; &= still
            // tries the remaining paths after a failure. Example: one missing file and one deleted
            // file give true.
            success &= file.delete() || !file.exists();
        }
        // No paths at all give true.
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The listener must not be null.
        listener.onResult(success);
    }
}
