package com.alrotix.discocakmad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Reads a cache journal from its app-private file and registers it under the file's name, where
 * AudioCacheService takes it from when it hears LOADED.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.alrotix.discocakmad.extra.FILENAME");
        String action;
        // A null or empty name, or a missing file, registers nothing and gets FILE_NOT_FOUND.
        if ((filename == null) || (filename.length() == 0) || !getFileStreamPath(filename).exists()) {
            action = "com.alrotix.discocakmad.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        else {
            try {
                // The journal is registered before the broadcast is sent, so a receiver of LOADED
                // finds it.
                AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
                action = "com.alrotix.discocakmad.AudioCacheLoader.broadcast.LOADED";
            }
            catch (Exception e) {
                // A file that is unreadable or of another form is an error, not an empty cache.
                action = "com.alrotix.discocakmad.AudioCacheLoader.broadcast.ERROR";
            }
        }

        Intent response = new Intent(action);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        // The name is echoed, even when null, so the receiver can match the reply to its request.
        response.putExtra("com.alrotix.discocakmad.extra.FILENAME", filename);
        // The service treats a merge's reply apart from a load's.
        response.putExtra("com.alrotix.discocakmad.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.alrotix.discocakmad.extra.MERGE_AND_DELETE", false));
        // Local broadcasts reach only receivers in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(response);
    }
}
