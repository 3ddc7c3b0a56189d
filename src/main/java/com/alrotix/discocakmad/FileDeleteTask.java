package com.alrotix.discocakmad;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and tells the listener, on the main thread, whether all went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Listener {
        void onResult(boolean success);
    }

    private final Listener listener;

    /**
     * The listener may be null, and the result is then dropped.
     */
    public FileDeleteTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // Every file is tried even after one fails; the result says whether all are gone.
            success &= new File(path).delete();
        }
        // With no paths nothing can fail, so the result is true.
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            listener.onResult(success);
        }
    }
}
