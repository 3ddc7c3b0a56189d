package com.alrotix.discocakmad;

import android.content.res.AssetFileDescriptor;

// SKELETON: to be written (track info issue)
public class LocalMetadataTask extends CancellableTask<AssetFileDescriptor, Void> {

    public LocalMetadataTask(CancellableTaskListener listener) {
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... params) {
        return null;
    }
}
