package com.alrotix.discocakmad;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: to be written (cache issue)
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
