package com.alrotix.discocakmad;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** Checks that a remote track's URL answers, then tells the listener. */
public class StreamUrlCheckTask extends CancellableTask<String, Void> {

    private final CancellableTaskListener listener;

    public StreamUrlCheckTask(CancellableTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            // Tasks run one after another, so a server that never answers must not hold the rest.
            connection.setConnectTimeout(StreamInfoFetchTask.TIMEOUT_MS);
            connection.setReadTimeout(StreamInfoFetchTask.TIMEOUT_MS);
            // Only the answer matters, not the file itself.
            connection.setRequestMethod("HEAD");
            // The code is read only so that the request is sent. Any answer, and any IOException,
            // ends in onComplete alike.
            connection.getResponseCode();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // The outcome of the check is not passed on; the listener only learns that it ended.
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        listener.onComplete();
    }

    @Override
    protected void onCancelled(Void result) {
        listener.onCancelled();
    }
}
