package com.alrotix.discocakmad;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: to be written (cache issue)
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
