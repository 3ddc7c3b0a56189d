package com.alrotix.discocakmad;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Records a finished download in a cache other than the service's current one: in that cache's
 * registered journal when it is in memory, else in its file, which is written either way.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.showSavingNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a reply.
        if (!"com.alrotix.discocakmad.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.alrotix.discocakmad.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.alrotix.discocakmad.extra.KEY");
        String path = intent.getStringExtra("com.alrotix.discocakmad.extra.PATH");

        // The action is set below, to SAVED or ERROR.
        Intent response = new Intent();
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.alrotix.discocakmad.extra.AUDIO_CACHE_FILENAME", filename);
        response.putExtra("com.alrotix.discocakmad.extra.KEY", key);
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                // A journal in memory is used first, so it and its file do not diverge. Otherwise
                // the file is used, or a new journal with the service's capacity.
                cache = getFileStreamPath(filename).exists() ? AudioCacheMap.load(this, filename)
                    : new AudioCacheMap(AudioCacheService.getCapacity(), null);
            }
            // As the service does for a download of its current cache: the file is kept.
            cache.setPath(key, path);
            // Pinned, so trim never drops the downloaded file.
            cache.setPinned(key, true);
            // Listeners are transient, so a loaded or new journal tells no one.
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // Written to the file even when the journal is registered in memory.
            cache.save(this, filename);

            response.setAction("com.alrotix.discocakmad.AudioCacheUpdater.broadcast.SAVED");
            response.putExtra("com.alrotix.discocakmad.extra.PATH", path);
            response.putExtra("com.alrotix.discocakmad.extra.AUTOPLAY",
                intent.getBooleanExtra("com.alrotix.discocakmad.extra.AUTOPLAY", false));
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.alrotix.discocakmad.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
                response.putExtra("com.alrotix.discocakmad.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
        }
        catch (Exception e) {
            // An unreadable or unwritable cache file leaves the download unrecorded there.
            response.setAction("com.alrotix.discocakmad.AudioCacheUpdater.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(response);
    }
}
