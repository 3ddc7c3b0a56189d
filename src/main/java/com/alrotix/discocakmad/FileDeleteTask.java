package com.alrotix.discocakmad;

import android.os.AsyncTask;

// SKELETON: to be written (cache issue)
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Listener {
        void onResult(boolean success);
    }

    public FileDeleteTask(Listener listener) {
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return false;
    }
}
