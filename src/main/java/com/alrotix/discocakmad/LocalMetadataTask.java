package com.alrotix.discocakmad;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the metadata of a bundled asset, closes its descriptor, then tells the listener. */
public class LocalMetadataTask extends CancellableTask<AssetFileDescriptor, Void> {

    private final CancellableTaskListener listener;

    public LocalMetadataTask(CancellableTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is used. The task closes it, so the caller must not use it
        // afterwards.
        AssetFileDescriptor descriptor = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                descriptor.getLength());
        }
        catch (IllegalArgumentException e) {
            // A file the retriever cannot read still gets its title and description shown.
            e.printStackTrace();
        }
        finally {
            try {
                retriever.release();
                descriptor.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Nothing that was read is returned. The listener only learns that the read has ended.
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        listener.onComplete();
    }

    @Override
    protected void onCancelled(Void result) {
        // AsyncTask calls this instead of onPostExecute once the task is cancelled, so the
        // listener hears exactly one of the two.
        listener.onCancelled();
    }
}
