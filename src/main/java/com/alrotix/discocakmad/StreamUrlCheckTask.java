package com.alrotix.discocakmad;

// SKELETON: to be written (track info issue)
public class StreamUrlCheckTask extends CancellableTask<String, Void> {

    public StreamUrlCheckTask(CancellableTaskListener listener) {
    }

    @Override
    protected Void doInBackground(String... params) {
        return null;
    }
}
