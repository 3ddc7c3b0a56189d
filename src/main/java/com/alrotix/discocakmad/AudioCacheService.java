/*
 * Runs a bound and started Android service that owns the current in-memory audio cache map and
 * coordinates helper services through process-local broadcasts. A download request marks an item
 * QUEUED, starts FileDownloader and raises a foreground notification. The downloader's broadcasts
 * then move the item through DOWNLOADING, DOWNLOADED, CANCELLED or ERROR, and finished downloads
 * lower a counter that saves and drops the notification when it reaches zero. Saving and loading
 * are handed to AudioCacheSaver and AudioCacheLoader, which exchange maps by filename through a
 * static registry; their results are matched against savingFile and loadingFile. Status changes
 * stamp lastChangeTime and confirmed saves stamp lastSaveTime, and comparing the two decides
 * whether a save is due.
 */
package com.alrotix.discocakmad;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * allows use of a local AudioCacheMap
 */
public class AudioCacheService  extends Service implements AudioCache {

    // filename of the current cache
    String currentFile = "";
    // pending file to load after saving current file
    private String pendingLoadFile = "";
    // current filename being loaded (empty when not loading)
    private String loadingFile;
    // current filename being saved (empty when not saving)
    private String savingFile;

    /**
     * URLs of downloads queued by download() or reported as DOWNLOADING by FileDownloader. The set
     * is created lazily as an ArraySet and set back to null when its last entry is removed, so
     * null and empty both mean nothing is pending.
     */
    private Set<String> pendingUrls;

    // broadcast receivers
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Each receiver is created and registered once in onCreate, guarded by its null check, and is
     * unregistered and nulled in onDestroy. The saver, loader and updater receivers handle the
     * result broadcasts of the helper services this class starts.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Set in onCreate. Every broadcast sent or received here goes through it, so none of it works
     * before onCreate has run.
     */
    LocalBroadcastManager localBroadcastManager;

    // foreground service notification
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused for every foreground and progress
     * notification. Content text set for one download stays on the builder until the next use sets
     * it again.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads started by download() that have not yet ended.
     * showForegroundNotification raises it, and the DOWNLOADED, CANCELLED and ERROR handlers lower
     * it, clamp it at zero and leave the foreground state when it gets there.
     */
    private int activeDownloads;

    // broadcasts the result of deleting a cached file
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String fromUri, String toPath, boolean result) {
            // Called by AudioCacheMap after it deletes a cached file. A success is re-sent as this
            // service's DELETED broadcast; a failure becomes an ERROR broadcast carrying a
            // localized message that includes the path.
            if (result) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri,
                        getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    // in-memory cache
    AudioCacheMap cache = new AudioCacheMap(getCapacity(), cacheListener);
    /**
     * Wall-clock milliseconds of the latest status change or completed load, compared with
     * lastSaveTime by hasUnsavedChanges. Both start at zero, so a fresh service reports no unsaved
     * changes.
     */
    private long lastChangeTime;

    /**
     * Declared after the cache field, so it is still null when cache is initialized. For that
     * reason onCreate and the cache-switching code attach it explicitly, and every status change
     * of the attached map passes through here.
     */
    private AudioCache.StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String filename, CacheItem.CacheState state) {
            // Stamping the change time here lets SAVE_CACHE with ONLY_IF_CHANGED, and
            // saveCurrentCache, decide whether a save is due.
            lastChangeTime = System.currentTimeMillis();
            // broadcast status change
            Intent intent = new Intent();
            intent.setAction("com.alrotix.discocakmad.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state is sent as its enum name string rather than as the enum value.
            intent.putExtra("com.alrotix.discocakmad.extra.STATUS", state.name());
            intent.putExtra("com.alrotix.discocakmad.extra.FILE", filename);
            localBroadcastManager.sendBroadcast(intent);
            // An external listener, when one is set, is told after the broadcast has been sent, on
            // the same thread.
            if (externalListener != null) {
                externalListener.onStatusChanged(filename, state);
            }
        }
    };
    private AudioCache.StatusListener externalListener;
    /**
     * Set only when AudioCacheSaver reports SAVED for the file held in savingFile. Cancelled or
     * failed saves leave it unchanged, so their changes still count as unsaved.
     */
    private long lastSaveTime;

    // cache capacity
    static int getCapacity() {return 1024;}

    /**
     * Every download uses the same notification id, so repeated calls update one notification
     * instead of stacking several, and the counter tracks how many downloads share it. Example:
     * two downloads give activeDownloads 2. When the first ends the count is 1 and the
     * notification stays; when the second ends the count is 0 and stopForeground removes it.
     */
    private void showForegroundNotification(Notification notification) {
        // bump count
        activeDownloads++;
        startForeground(R.id.audio_download_notification,
                notification);
    }


    /**
     * use static map to pair up caches & cache filenames
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Keys a map under a filename in a process-wide static registry that outlives any single
     * service instance. A null map removes the entry, and a null or empty filename is ignored. The
     * registry is a ConcurrentHashMap created on first use; it cannot store null values, so a null
     * map is handled as a removal.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }
    /**
     * Returns null for a null or empty filename, before anything has been registered, or when
     * nothing is registered under that name. selectCache treats null as the signal to create and
     * load a new map.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * preference for remember cache not found status for filename
     */
    static boolean isNotFound(Context context, String filename) {
        // Reads the flag that markNotFound stores in a private preferences file named after this
        // class, under the key notfound_ followed by the filename. filename must not be null,
        // because its length is read before any check; an empty name always gives false.
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(),
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }
    /**
     * Records in the same preferences file that a cache file was reported missing during a merge,
     * or was merged away and deleted. Null or empty filenames are ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(),
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so a later isNotFound call in this process already sees true.
                    editor.apply();
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder holding this service instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again after all of them have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Used to create the channel below and to post progress updates from
        // FileDownloaderReceiver.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // notification channel required on Oreo and later
            String channelName = getString(R.string.audio_manager_notification_channel);
            // Must match the channel id passed to NotificationCompat.Builder in
            // getNotificationBuilder. On Oreo and later a notification needs an existing channel
            // to be posted.
            String channelID = "audio_cache";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(channelID, channelName, importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // recreate local cache
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            // The field initializer has already made a map, so this only runs if cache was cleared
            // or set to the shared EMPTY map before onCreate. The replacement gets the same
            // capacity and delete listener.
            cache = new AudioCacheMap(getCapacity(), cacheListener);
        }
        // Attached here rather than in the field initializer, because statusListener is declared
        // after cache and is still null when cache is built.
        cache.statusListener = statusListener;

        // Download BroadcastReceiver
        if (downloaderReceiver == null) {
            // Because this filter is registered with LocalBroadcastManager, only broadcasts sent
            // through the local manager in this process reach the receiver.
            IntentFilter filter = new IntentFilter("com.alrotix.discocakmad.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.alrotix.discocakmad.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.alrotix.discocakmad.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.alrotix.discocakmad.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.alrotix.discocakmad.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alrotix.discocakmad.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.alrotix.discocakmad.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.alrotix.discocakmad.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // savingFile starts as null. Resetting it to empty at registration marks that no
                // save is in progress, and loadingFile is reset the same way below.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alrotix.discocakmad.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.alrotix.discocakmad.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.alrotix.discocakmad.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.alrotix.discocakmad.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alrotix.discocakmad.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.alrotix.discocakmad.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.alrotix.discocakmad.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }

    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so the result broadcast of that last
        // save reaches no receiver of this instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile before saveCurrentCache keeps an earlier, unfinished save of the
            // same file from blocking this last one, because startSaving skips a filename equal to
            // savingFile.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save local cache
        saveCurrentCache();

        if (cache != null) {
            // The map can stay reachable through the static registry after the service ends, so
            // both listeners are removed to stop it calling back into a destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must be non-null, since getAction and equals are called
        // without checks. An action that matches none of the strings below falls through every
        // branch and only returns.
        String action = intent.getAction();
        if (action.equals("com.alrotix.discocakmad.AudioCache.action.START")) {
            // nothing to do on start
        } else if (action.equals("com.alrotix.discocakmad.AudioCache.action.SAVE_CACHE")) {
            // cache to save & whether to save only if changed
            String filename = intent.getStringExtra("com.alrotix.discocakmad.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile. If both are empty, saveCache
            // reaches startSaving with an empty name and nothing is saved.
            if ((filename == null || filename.length() == 0) &&
                    currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.alrotix.discocakmad.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED false the save always starts; with it true, the save starts
            // only when a status change or load is newer than the last confirmed save. Example: a
            // change at 5000 ms and a last save at 4000 ms start a save.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }

        } else if (action.equals("com.alrotix.discocakmad.AudioCache.action.LOAD_CACHE")) {
            // filename to load as cache
            String filename = intent.getStringExtra("com.alrotix.discocakmad.extra.FILENAME");
            // Uses the same fallback as SAVE_CACHE. startLoading then ignores an empty name, or a
            // name that is already loading.
            if ((filename == null || filename.length() == 0) &&
                    currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            startLoading(filename);
        } else if (action.equals("com.alrotix.discocakmad.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.alrotix.discocakmad.AudioCache.action.DOWNLOAD")) {
            // download(s) requested
            download(intent.getStringExtra("com.alrotix.discocakmad.extra.FROM_URI"),
                    intent.getBooleanExtra("com.alrotix.discocakmad.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.alrotix.discocakmad.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.alrotix.discocakmad.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.alrotix.discocakmad.AudioCache.action.DELETE")) {
            // delete(s) requested
            deleteCache(intent.getStringExtra("com.alrotix.discocakmad.extra.FROM_URI"));
        }
        // START_NOT_STICKY means that if the process is killed, the system does not restart the
        // service to redeliver these commands.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }


    /**
     * select a cache to use. Doesn't change active cache if no change in cache
     */
    final void selectCache(String filename, boolean mergeExisting) {

        // cache for loaded filename in memory
        AudioCacheMap back = getCache(filename);
        // No map is registered yet for this filename. A new empty map replaces the current one, is
        // registered under the filename and is queued for loading; the previous map's items are
        // not carried over in this branch. An empty filename gets a fresh map that registerCache
        // and startLoading both ignore.
        if (back == null) {
            // create back cache, register it, and start loading it
            cache = new AudioCacheMap(getCapacity(), cacheListener);
            cache.statusListener = statusListener;
            registerCache(filename, cache);
            // When this is reached from the loader's LOADED handler for the file being loaded,
            // loadingFile still equals filename. This startLoading therefore does nothing, and no
            // second load is started.
            startLoading(filename);
        } else {
            // attach to existing cache & its listener
            back.deleteListener = cacheListener;
            // Reattaching both listeners routes the map's status and delete events to this
            // instance, whichever service attached them before.
            back.statusListener = statusListener;
            // if expected to merge in previous cache
            if (mergeExisting) {
                // if there was a previous cache to merge in
                if (cache != null && back != cache) {
                    // merge in previous cache items
                    back.merge(cache);
                }
            }
            // With mergeExisting, the previous map's items are merged into the registered map
            // before it becomes current. The identity check keeps a map from being merged into
            // itself.
            cache = back;
        }

        // currentFile changes in both branches. Later downloads are tagged with it, and
        // FileDownloaderReceiver compares it to decide sameCache.
        currentFile = filename;
    }


    /**
     * Save a cache to internal storage
     */
    final void saveCache(String filename) {
        // start savings
        startSaving(filename, cache);
    }

    /**
     * Save current cache if it has unsaved changes
     */
    private void saveCurrentCache() {
        // Saves under currentFile only when hasUnsavedChanges is true. It is called from onDestroy
        // and whenever the download count reaches zero, so downloads running together are saved
        // once, when the last of them ends.
        if (hasUnsavedChanges()) {
            startSaving(currentFile, cache);
        }
    }

    /**
     * broadcastDownloaded
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        // Sent when a download completes, both for URLs this instance was tracking as pending and
        // for ones it was not, with the source URI and local path.
        Intent response = new Intent();
        response.setAction("com.alrotix.discocakmad.AudioCache.broadcast.DOWNLOADED");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.alrotix.discocakmad.extra.FROM_URI", fromUri);
        response.putExtra("com.alrotix.discocakmad.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(response);
    }

    /**
     * broadcastAlreadyInCache
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        // Sent instead of starting a download when download() finds the file already on disk. It
        // carries the same extras as DOWNLOADED.
        Intent response = new Intent();
        response.setAction("com.alrotix.discocakmad.AudioCache.broadcast.ALREADY_IN_CACHE");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.alrotix.discocakmad.extra.FROM_URI", fromUri);
        response.putExtra("com.alrotix.discocakmad.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(response);
    }


    /**
     * broadcastDeleted
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        // Sent from the map's delete listener, and from deleteCache's asynchronous callback after
        // a file has been removed.
        Intent response = new Intent();
        response.setAction("com.alrotix.discocakmad.AudioCache.broadcast.DELETED");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.alrotix.discocakmad.extra.FROM_URI", fromUri);
        response.putExtra("com.alrotix.discocakmad.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(response);
    }


    /**
     * broadcastLoaded
     */
    final void broadcastLoaded(String fileName) {
        // Sent once a load has been taken in, either as the current cache or merged into it.
        Intent response = new Intent();
        response.setAction("com.alrotix.discocakmad.AudioCache.broadcast.LOADED");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.alrotix.discocakmad.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(response);
    }

    /**
     * broadcastCancelled
     */
    final void broadcastCancelled(String fileName) {
        // Shared by cancelled saves and cancelled loads; only the filename tells them apart.
        Intent response = new Intent();
        response.setAction("com.alrotix.discocakmad.AudioCache.broadcast.CANCELLED");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.alrotix.discocakmad.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(response);
    }

    /**
     * broadcastError
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.alrotix.discocakmad.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries an empty FILE and no ERROR_MESSAGE, unlike broadcastErrorMessage, which sends
        // the same ERROR action.
        intent.putExtra("com.alrotix.discocakmad.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * broadcastErrorMessage
     */
    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent response = new Intent();
        response.setAction("com.alrotix.discocakmad.AudioCache.broadcast.ERROR");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.alrotix.discocakmad.extra.ERROR_MESSAGE", errorMessage);
        response.putExtra("com.alrotix.discocakmad.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(response);
    }


    /**
     * AudioCacheMap proxy methods
     */
    public final CacheItem getItem(String url) {
        // After onDestroy sets cache to null, this returns CacheItem.empty() instead of null. The
        // proxies below likewise return an empty string or false, or do nothing.
        if (cache != null) {
            return cache.getItem(url);
        }
        return CacheItem.empty();
    }
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }


    /**
     *  isPending
     *  returns true if url is queued or has active download
     */
    final boolean isPending(String url) {
        // Null-safe on both sides: gives false when nothing is pending or when url is null.
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    /**
     * track a queued or active download
     */
    private void addPendingUrl(String url) {
        // A duplicate add has no effect, because the set keeps one copy. DOWNLOADING reports
        // re-add URLs that download() has already added.
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * Download
     *
     * interface method for requesting a download
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay,
                                  final PendingIntent autoplayIntent) {
        // Returns true when the URL is already pending, when overwrite is false and the file is
        // already on disk, or when a new download was started. Returns false when there is no
        // cache, when the URI is null or empty, or when WifiDownloadPolicy refuses.
        boolean result = false;

        // A URL that is already queued or downloading is not queued twice. The caller still gets
        // true, and the notification count is not raised again.
        if (isPending(fromUri)) {
            result = true;
        } else {

            if (cache != null && fromUri != null && fromUri.length() > 0) {

                // already in cache?
                if (!overwrite && cache.hasFile(fromUri)) {
                    final String toPath = cache.getPath(fromUri);
                    // The map can list a path that no longer exists on disk. In that case result
                    // stays false and the code falls through to a fresh download. Example:
                    // overwrite is false and the map lists a removed file, so a new download of
                    // the same URI starts.
                    if (new File(toPath).exists()) {

                        // already loaded
                        cache.setStatus(fromUri, CacheItem.CacheState.READY);

                        broadcastAlreadyInCache(fromUri, toPath);
                        // play from the kept file, as after a finished download
                        if (autoplay && (autoplayIntent != null)) {
                            try {
                                // A PendingIntent cancelled by its creator throws
                                // CanceledException. The exception is swallowed, so the cache hit
                                // is still reported as success.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }

                        result = true;
                    }
                }
                if (!result) {
                    // When the policy refuses, nothing is queued, counted or tracked, so no
                    // notification appears and false is returned.
                    if (WifiDownloadPolicy.isAllowed()) {

                        // pending download requested
                        cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                        // prepare local cache directory
                        final File cacheDirectory = new File(cache.getDirectory());
                        // The result of mkdirs is not checked. It returns false both when the
                        // directory already exists and when it cannot be created.
                        cacheDirectory.mkdirs();

                        // create target path for output
                        final String toPath = cache.createPath(fromUri);
                        // put new toPath into journal
                        cache.setPath(fromUri, toPath);

                        // fire off download task
                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.alrotix.discocakmad.extra.FROM_URI", fromUri);
                        // The path is read back from the map after setPath, so the downloader is
                        // given exactly the path the map records.
                        intent.putExtra("com.alrotix.discocakmad.extra.TO_PATH", cache.getPath(fromUri));
                        intent.putExtra("com.alrotix.discocakmad.extra.ACCEPT_HEADER", "audio/*");
                        // autoplay requested
                        intent.putExtra("com.alrotix.discocakmad.extra.AUTOPLAY", autoplay);
                        // FileDownloaderReceiver reads AUDIO_CACHE_FILENAME from the downloader's
                        // broadcasts and compares it with currentFile. When they differ, a
                        // finished download is also passed on to AudioCacheUpdater.
                        intent.putExtra("com.alrotix.discocakmad.extra.AUDIO_CACHE_FILENAME", currentFile);
                        intent.putExtra("com.alrotix.discocakmad.extra.TIMESTAMP", System.currentTimeMillis());
                        // autoplay intent defined?
                        if (autoplayIntent != null) {
                            intent.putExtra("com.alrotix.discocakmad.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        // don't overwrite, since we already checked this
                        intent.putExtra("com.alrotix.discocakmad.extra.OVERWRITE", false);
                        // avoid these mime types if they come back
                        final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                        unacceptableMimeTypes.add("text/html");
                        intent.putStringArrayListExtra("com.alrotix.discocakmad.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                        // The downloader is started with startService, not as a foreground
                        // service; this service goes foreground itself just below.
                        startService(intent);

                        // initialize foreground notifications, only for a download that is started,
                        // so each one is counted down when it finishes, is cancelled or fails
                        Notification notification = getNotificationBuilder()
                                .setContentText("")
                                .build();
                        // The content text is reset to empty here; PROGRESS broadcasts later put
                        // the file name in.
                        showForegroundNotification(notification);

                        // track pending download
                        addPendingUrl(fromUri);

                        result = true;
                    }
                }
            }
        }
        return result;
    }


    /**
     * requestDownload
     *
     * download without overwrite or autoplay
     */
    public final boolean requestDownload(String fromUri) {
        // Reuses a file that is already on disk and plays nothing.
        return download(fromUri, false, false, null);
    }

    /**
     * deleteCache
     */
    public final boolean deleteCache(final String fromUri) {
        // Returns true whenever the map has a file entry for the URI, even if the recorded path is
        // empty or the asynchronous delete later fails. The actual outcome arrives later as a
        // DELETED or ERROR broadcast.
        boolean result = false;

        if (cache != null) {
            // already in cache?
            if (fromUri != null && fromUri.length() > 0) {
                if (cache.hasFile(fromUri)) {
                    // delete cache file
                    final String path = cache.getPath(fromUri);
                    if (path != null && path.length() > 0) {
                        final File file = new File(path);
                        if (file.exists()) {
                            // The callback runs after the asynchronous delete finishes, and it
                            // uses the cache field at that moment. If a different cache has been
                            // selected in the meantime, the update lands on that cache; once the
                            // service is destroyed there is none.
                            FileDeleteTask.Listener listener = new FileDeleteTask.Listener() {
                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        if (cache != null) {
                                            cache.setPinned(fromUri, false);
                                            cache.setStatus(fromUri, CacheItem.CacheState.READY);
                                        }
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        // problem deleting file
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            };
                            FileDeleteTask deleteFileTask = new FileDeleteTask(listener);
                            deleteFileTask.execute(path);
                        } else {
                            // The file is already gone from disk, so the entry is unpinned and
                            // reset to READY at once. No delete task runs and no DELETED broadcast
                            // is sent.
                            cache.setPinned(fromUri, false);
                            cache.setStatus(fromUri, CacheItem.CacheState.READY);
                        }
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    public final boolean isTracked(String fromUri) {
        if (cache != null) {
            // isTracked asks AudioCacheMap.contains, and hasFile below asks AudioCacheMap.hasFile.
            // Both return false when there is no cache.
            return cache.contains(fromUri);
        }
        return false;
    }

    public final boolean hasFile(String fromUri) {
        if (cache != null) {
            return cache.hasFile(fromUri);
        }
        return false;
    }

    public final String getDisplayName(String fromUri) {
        if (cache != null) {
            return cache.getDisplayName(fromUri);
        }
        return "";
    }

    public final String getPath(String fromUri) {
        if (cache != null) {
            return cache.getPath(fromUri);
        }
        return "";
    }


    /**
     * set the estimated size of the loaded item
     */
    public final void setSize(String fromUri, int estimatedSize) {
        // The estimated size is passed through as given; no range check is made here.
        if (cache != null) {
            cache.setSize(fromUri, estimatedSize);
        }
    }

    /**
     * setSizeAndStatus
     */
    public final void setSizeAndStatus(String fromUri, int estimatedSize, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setSizeAndStatus(fromUri, estimatedSize, state);
        }
    }

    /**
     * setStatus
     */
    public final void setStatus(String fromUri, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setStatus(fromUri, state);
        }
    }

    /**
     * setItemPinned
     */
    public final void setItemPinned(String fromUri, boolean pinned) {
        if (cache != null) {
            cache.setPinned(fromUri, pinned);
        }
    }





    /**
     * startSaving - initiate a cache save
     */
    private void startSaving(String filename, AudioCacheMap source) {
        // Skips a null or empty name, a null map, and a name equal to savingFile, so a second
        // request for a file already being saved is dropped. Example: saving a.cache and then
        // b.cache before the first finishes leaves savingFile at b.cache, and the receiver then
        // ignores the later SAVED for a.cache.
        if (filename != null && filename.length() > 0 &&
                source != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // register the cache to save
            registerCache(filename, source);
            // pass filename to save
            intent.putExtra("com.alrotix.discocakmad.extra.FILENAME", filename);
            savingFile = filename;
            // The intent carries only the filename; the map is reachable by that name through the
            // registry entry made just above. ContextCompat uses startForegroundService on Oreo
            // and later, and plain startService before that.
            ContextCompat.startForegroundService(this, intent);
        }
    }


    final void startLoading(String filename) {
        // loadingFile stops a second load from starting for a name that is already loading. The
        // loader's result broadcasts for that name clear it, except in their MERGE_AND_DELETE
        // paths.
        if (filename != null && filename.length() > 0 &&
                !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            // pass filename to load
            intent.putExtra("com.alrotix.discocakmad.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            // clear matching pending load
            if (filename.equals(pendingLoadFile)) {
                pendingLoadFile = "";
            }
        }
    }


    /**
     * querying for a changed cache by comparing
     * last time the cache was changed with last time it was saved
     */
    private boolean hasUnsavedChanges() {
        // Both values are wall-clock milliseconds. A status change at 1000 after a save confirmed
        // at 900 gives true; the next confirmed SAVED, at 1200, makes it false again.
        return lastChangeTime > lastSaveTime;
    }


    /**
     * AudioCacheSaverReceiver
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {
            // Results are matched against savingFile, so a broadcast for any other filename,
            // including a superseded earlier save, is ignored. SAVED, CANCELLED and ERROR each end
            // the save: savingFile is cleared so the name can be saved again, and any load queued
            // in pendingLoadFile is started.
            String action = intent.getAction();

            if ("com.alrotix.discocakmad.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Only the SAVED branch stamps lastSaveTime, and that stamp is what clears
                // hasUnsavedChanges.
                String filename = intent.getStringExtra("com.alrotix.discocakmad.extra.FILENAME");
                // make sure the service requested was this filename
                // and not another
                if (filename != null && filename.equals(savingFile)) {
                    // update save time
                    lastSaveTime = System.currentTimeMillis();

                    // broadcast change
                    Intent change = new Intent();
                    change.setAction("com.alrotix.discocakmad.AudioCache.broadcast.SAVED");
                    change.addCategory(Intent.CATEGORY_DEFAULT);
                    change.putExtra("com.alrotix.discocakmad.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(change);

                    savingFile = "";

                    // The queued load starts only after savingFile has been cleared, so it does
                    // not overlap this save.
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoading(pendingLoadFile);
                        pendingLoadFile = "";
                    }

                }

            } else if ("com.alrotix.discocakmad.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.alrotix.discocakmad.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {

                    // A cancelled save is reported through the CANCELLED broadcast that loads also
                    // use.
                    broadcastCancelled(filename);

                    savingFile = "";

                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoading(pendingLoadFile);
                        pendingLoadFile = "";
                    }

                }
            } else if ("com.alrotix.discocakmad.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.alrotix.discocakmad.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {

                    // A save error sends the generic ERROR broadcast with an empty FILE, not the
                    // name of the failed file.
                    broadcastError();

                    savingFile = "";

                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoading(pendingLoadFile);
                        pendingLoadFile = "";
                    }

                }
            }
        }
    }


    /**
     * AudioCacheUpdaterReceiver
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {
            // Handles the results of AudioCacheUpdater, which FileDownloaderReceiver starts when a
            // download finished for a cache file other than the current one. These broadcasts use
            // the KEY and PATH extras instead of FROM_URI and TO_PATH.
            String action = intent.getAction();

            if ("com.alrotix.discocakmad.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromKey = intent.getStringExtra("com.alrotix.discocakmad.extra.KEY");
                if (fromKey != null && fromKey.length() > 0) {
                    // path download was stored to
                    String toPath = intent.getStringExtra("com.alrotix.discocakmad.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.alrotix.discocakmad.extra.AUTOPLAY", false);
                    // Autoplay fires before the pending bookkeeping, and only when the broadcast
                    // carries a PendingIntent; a cancelled one is ignored.
                    if (autoplay) {
                        PendingIntent pendingIntent =
                                intent.getParcelableExtra("com.alrotix.discocakmad.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // remove from pending & broadcast downloaded
                    final boolean active = isPending(fromKey);
                    // Only a URL that is still pending lowers the download count. If
                    // FileDownloaderReceiver has already removed it, only the DOWNLOADED broadcast
                    // is sent.
                    if (active) {
                        // is pending? manage pending cache
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromKey);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromKey, toPath);

                        // Reaching zero saves the current cache if it has changed and removes the
                        // foreground notification. The clamp keeps repeated end reports from
                        // pushing the count below zero.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // since finished - save now
                            saveCurrentCache();
                            stopForeground(true);
                        }

                    } else {
                        broadcastDownloaded(fromKey, toPath);
                    }
                }

            } else if ("com.alrotix.discocakmad.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String fromKey = intent.getStringExtra("com.alrotix.discocakmad.extra.KEY");
                if (fromKey != null && fromKey.length() > 0) {
                    // remove from pending
                    if (isPending(fromKey)) {
                        // Cancelled and failed updates send no broadcast of their own; they only
                        // release the pending entry and the download count.
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromKey);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // since finished - save now
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.alrotix.discocakmad.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String fromKey = intent.getStringExtra("com.alrotix.discocakmad.extra.KEY");
                if (fromKey != null && fromKey.length() > 0) {
                    // remove from pending
                    if (isPending(fromKey)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromKey);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // since finished - save now
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }


    /**
     * AudioCacheLoaderReceiver
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {
            // Loader results arrive in two modes. With MERGE_AND_DELETE, a loaded file other than
            // currentFile is combined with the current map, then deleted from disk and marked not
            // found. Otherwise a load is taken in only if it is for currentFile, and any other
            // load is dropped.
            String action = intent.getAction();

            if ("com.alrotix.discocakmad.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.alrotix.discocakmad.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // merge loaded cache into the current one and delete its file
                    boolean mergeAndDelete = intent.getBooleanExtra("com.alrotix.discocakmad.extra.MERGE_AND_DELETE", false);
                    // loadingFailed only decides whether LOADED is broadcast; it sends no error of
                    // its own.
                    boolean loadingFailed = false;
                    if (mergeAndDelete) {
                        // skip already in-memory file that we're playing
                        if (filename != null && filename.length() > 0 &&
                                !filename.equals(currentFile)) {
                            // get loaded cache in memory
                            AudioCacheMap back = getCache(filename);
                            if (back != null) {
                                if (back != null) {
                                    // attach to existing cache & its listener
                                    back.deleteListener = cacheListener;
                                    back.statusListener = statusListener;
                                    // merge current cache into loaded one
                                    if (back != cache && cache != null) {
                                        // The current map's items go into the loaded map, which
                                        // then replaces cache and is registered under currentFile,
                                        // so the combined result is saved under the current name.
                                        // Example: currentFile is a and the merged file is b; the
                                        // map loaded for b gains a's items and becomes the map for
                                        // a.
                                        back.merge(cache);
                                    }
                                    cache = back;
                                    registerCache(currentFile, cache);
                                }
                                // done merging cache, now delete the file from disk
                                File cacheFile = getFileStreamPath(filename);
                                // getFileStreamPath resolves the filename inside the app's private
                                // files directory. The merged file is deleted there, and the
                                // delete result is ignored.
                                final String path = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    // remove main file; result is ignored
                                    FileDeleteTask.Listener listener = new FileDeleteTask.Listener() {
                                        @Override
                                        public final void onResult(boolean success) {
                                        }
                                    };
                                    FileDeleteTask deleteFileTask = new FileDeleteTask(listener);
                                    deleteFileTask.execute(path);
                                }
                                // mark cache as not found
                                markNotFound(AudioCacheService.this, filename);
                                // remove cache object from memory
                                if (filename != null && filename.length() > 0 &&
                                        cacheMaps != null) {
                                    // The merged file's registry entry is dropped, so getCache for
                                    // that name returns null afterwards.
                                    cacheMaps.remove(filename);
                                }
                            } else {
                                loadingFailed = true;
                            }
                        } else {
                            loadingFailed = true;
                        }
                    } else if (filename.equals(currentFile)) {
                        // A normal load of the current file switches to the map registered for it,
                        // merging in whatever the current map held.
                        selectCache(filename, true);
                    } else {
                        // A normal load for a file that is no longer current is discarded without
                        // a LOADED broadcast. Any map registered for it stays in the registry.
                        loadingFailed = true;
                        // the load is over, so the file can be loaded again
                        if (filename.equals(loadingFile)) {
                            loadingFile = "";
                        }
                    }
                    if (!loadingFailed) {
                        if (mergeAndDelete) {
                            // Stamping lastChangeTime marks the loaded or merged state as unsaved,
                            // so the next saveCurrentCache, or an ONLY_IF_CHANGED save, writes it
                            // out.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        } else {
                            // remove pending load if needed
                            if (filename.equals(pendingLoadFile)) {
                                pendingLoadFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Cleared only after selectCache has run, which keeps the startLoading
                            // inside it from reloading this file. Once cleared, the file can be
                            // loaded again later.
                            loadingFile = "";
                        }
                    }
                }

            } else if ("com.alrotix.discocakmad.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.alrotix.discocakmad.extra.FILENAME");
                // Only a cancel for the load in progress is reported, and only that cancel clears
                // loadingFile.
                if (filename != null && filename.equals(loadingFile)) {

                    broadcastCancelled(filename);

                    loadingFile = "";
                }

            } else if ("com.alrotix.discocakmad.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.alrotix.discocakmad.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.alrotix.discocakmad.extra.MERGE_AND_DELETE", false);
                // For a merge, a missing file is only remembered through markNotFound. No error is
                // sent, and loadingFile is left as it is.
                if (mergeAndDelete) {

                    // remember file is not there
                    markNotFound(AudioCacheService.this, filename);

                } else if (filename != null && filename.equals(loadingFile)) {

                    broadcastError();

                    loadingFile = "";
                }
            } else if ("com.alrotix.discocakmad.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.alrotix.discocakmad.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.alrotix.discocakmad.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {

                    // errors are ignored for merges

                } else if (filename != null && filename.equals(loadingFile)) {

                    broadcastError();

                    loadingFile = "";
                }
            }
        }
    }


    /**
     * foreground notification builder
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        // Built once with the audio_cache channel id created in onCreate. It is ongoing and alerts
        // only once, so later progress updates refresh it without a new alert.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }


    /**
     * FileDownloaderReceiver
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.alrotix.discocakmad.extra.AUDIO_CACHE_FILENAME");
            // sameCache is true when the broadcast's AUDIO_CACHE_FILENAME equals currentFile; a
            // missing filename makes it false. Each branch below also accepts URIs that the
            // current map contains.
            boolean sameCache = filename != null && filename.equals(currentFile);

            if ("com.alrotix.discocakmad.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                // DOWNLOADING adds the URL to pendingUrls, including downloads this instance did
                // not start, but leaves activeDownloads unchanged.
                String fromKey = intent.getStringExtra("com.alrotix.discocakmad.extra.FROM_URI");
                // if download message is for queued or active cache file
                if (fromKey != null && fromKey.length() > 0 &&
                        (sameCache || cache.contains(fromKey))) {
                    String toFilename = intent.getStringExtra("com.alrotix.discocakmad.extra.TO_PATH");
                    // update status
                    cache.setStatus(fromKey, CacheItem.CacheState.DOWNLOADING);

                    // maintain pending cache
                    addPendingUrl(fromKey);

                    // broadcast download message for downloads
                    Intent result = new Intent();
                    result.setAction("com.alrotix.discocakmad.AudioCache.broadcast.DOWNLOADING");
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra("com.alrotix.discocakmad.extra.FROM_URI", fromKey);
                    result.putExtra("com.alrotix.discocakmad.extra.TO_PATH", toFilename);
                    localBroadcastManager.sendBroadcast(result);
                }

            } else if ("com.alrotix.discocakmad.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String fromKey = intent.getStringExtra("com.alrotix.discocakmad.extra.FROM_URI");
                // only care about files in our cache or pending files
                if (fromKey != null && fromKey.length() > 0 &&
                        (sameCache || cache.contains(fromKey))) {
                    // Progress is shown only in the notification: no broadcast is sent and the map
                    // is not touched.
                    long progressBytes = intent.getLongExtra("com.alrotix.discocakmad.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.alrotix.discocakmad.extra.TOTAL_BYTES", 0);
                    // target path of the download
                    String toPath = intent.getStringExtra("com.alrotix.discocakmad.extra.TO_PATH");
                    String toFilename = "";
                    if (toPath != null) {
                        // Takes the last path segment for the notification text, and looks for a
                        // backslash only when the path has no slash. Example:
                        // /data/cache/track.mp3 gives track.mp3, and a path with neither separator
                        // is shown whole.
                        int i = toPath.lastIndexOf('/');
                        if (i < 0) {
                            i = toPath.lastIndexOf('\\');
                        }
                        toFilename = toPath;
                        if (i >= 0) {
                            toFilename = toFilename.substring(i + 1);
                        }
                    }

                    // The byte counts are narrowed to int because setProgress takes int arguments.
                    Notification notification = getNotificationBuilder()
                            .setContentText(toFilename)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    // Posting under the foreground notification's id updates that same
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);

                }
            } else if ("com.alrotix.discocakmad.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromKey = intent.getStringExtra("com.alrotix.discocakmad.extra.FROM_URI");
                if (fromKey != null && fromKey.length() > 0) {
                    // if download is for queued or active cache file
                    if (sameCache || cache.contains(fromKey)) {
                        final String toPath = intent.getStringExtra("com.alrotix.discocakmad.extra.TO_PATH");
                        // A finished download is pinned and marked DOWNLOADED; deleteCache unpins
                        // it again.
                        cache.setPinned(fromKey, true);
                        cache.setStatus(fromKey, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.alrotix.discocakmad.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent =
                                    intent.getParcelableExtra("com.alrotix.discocakmad.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // sameCache alone counts as active here, so a finished download for the
                        // current cache file lowers the count even if its URL is no longer
                        // pending. The clamp at zero absorbs that extra decrement.
                        final boolean active = sameCache || isPending(fromKey);
                        if (active) {
                            // is pending? manage pending cache
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromKey);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            broadcastDownloaded(fromKey, toPath);

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // since finished - save now
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        } else {
                            broadcastDownloaded(fromKey, toPath);
                        }
                    }

                    // do async update of cache, if needed
                    if (!sameCache) {
                        // When the broadcast names another cache file, that file's stored cache is
                        // updated through AudioCacheUpdater, even if the current map has also
                        // taken the result above. All of the downloader's extras are copied, then
                        // the filename, KEY and PATH are set.
                        final String toPath = intent.getStringExtra("com.alrotix.discocakmad.extra.TO_PATH");
                        // update other cache also
                        if (filename != null && !filename.isEmpty() &&
                                fromKey != null && !fromKey.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent update = new Intent("com.alrotix.discocakmad.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                update.putExtras(intent.getExtras());
                            }
                            update.putExtra("com.alrotix.discocakmad.extra.AUDIO_CACHE_FILENAME", filename);
                            update.putExtra("com.alrotix.discocakmad.extra.KEY", fromKey);
                            update.putExtra("com.alrotix.discocakmad.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, update);
                        }
                    }
                }

            } else if ("com.alrotix.discocakmad.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromKey = intent.getStringExtra("com.alrotix.discocakmad.extra.FROM_URI");
                // A cancelled download is marked CANCELLED in the map, but this service sends no
                // broadcast for it.
                if (fromKey != null && fromKey.length() > 0 &&
                        (sameCache || cache.contains(fromKey))) {
                    // set status cancelled
                    cache.setStatus(fromKey, CacheItem.CacheState.CANCELLED);

                    // remove from pending
                    if (sameCache || isPending(fromKey)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromKey);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // since finished - save now
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.alrotix.discocakmad.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromKey = intent.getStringExtra("com.alrotix.discocakmad.extra.FROM_URI");
                if (fromKey != null && fromKey.length() > 0 &&
                        (sameCache || cache.contains(fromKey))) {
                    // set status error
                    cache.setStatus(fromKey, CacheItem.CacheState.ERROR);

                    // broadcast error
                    String errorMessage = intent.getStringExtra("com.alrotix.discocakmad.extra.ERROR_MESSAGE");
                    // A non-empty ERROR_MESSAGE from the downloader is forwarded with the URI.
                    // Otherwise the generic error with an empty FILE is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(fromKey, errorMessage);
                    } else {
                        broadcastError();
                    }

                    // remove from pending
                    if (sameCache || isPending(fromKey)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromKey);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // since finished - save now
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

}
