/*
 * Declares a cache keyed by a track's source URI: start, request or delete downloads, ask whether
 * a URI is tracked or has a file, read its item and path, and hear each state change.
 */
package com.alrotix.discocakmad;

import android.app.PendingIntent;

/** Keeps remote tracks as files for offline play. */
public interface AudioCache {

    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.CacheState state);
    }

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean requestDownload(String fromUri);

    boolean deleteCache(String fromUri);

    boolean isTracked(String fromUri);

    boolean hasFile(String fromUri);

    CacheItem getItem(String url);

    String getPath(String fromUri);
}
