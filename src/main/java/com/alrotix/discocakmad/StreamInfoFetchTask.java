package com.alrotix.discocakmad;

// SKELETON: to be written (track info issue)
public class StreamInfoFetchTask extends CancellableTask<String, StreamMetadata> {

    public interface Listener {
        void onComplete(StreamMetadata metadata);

        void onCancelled();
    }

    public StreamInfoFetchTask(Listener listener) {
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        return null;
    }
}
