package com.alrotix.discocakmad;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/** Writes the cache registered under a file name to that app-private file. */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Goes to the foreground before the superclass queues the work.
        showSavingNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    /** A service started as a foreground service must go to the foreground at once. */
    static void showSavingNotification(Service service) {
        // Saver and Updater share this notification id. On Android 8 and later, "audio_cache" must
        // name an existing channel or the notification does not show.
        service.startForeground(R.id.audio_cache_notification,
            new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.saving_downloads))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.alrotix.discocakmad.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String action;
        try {
            // A file name with no cache registered is an error like a failed write.
            if (cache == null) {
                throw new IOException("No cache registered as " + filename);
            }
            cache.save(this, filename);
            action = "com.alrotix.discocakmad.AudioCacheSaver.broadcast.SAVED";
        }
        catch (IOException e) {
            action = "com.alrotix.discocakmad.AudioCacheSaver.broadcast.ERROR";
        }

        Intent response = new Intent(action);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        // The name is echoed so the receiver can tell which save finished.
        response.putExtra("com.alrotix.discocakmad.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(response);
    }
}
