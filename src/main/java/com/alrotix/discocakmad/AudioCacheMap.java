package com.alrotix.discocakmad;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's journal: URL to item, for at most capacity URLs. When it is full, the least
 * recently used unpinned item leaves it and its file is deleted.
 */
public class AudioCacheMap implements Serializable {

    /**
     * Journals saved under another value fail to load, and the loader reports ERROR.
     */
    private static final long serialVersionUID = 1L;

    public interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean result);
    }

    /**
     * Capacity 0, and track refuses it, so this shared instance never gains an item.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Transient: a loaded journal has no listeners until they are set again.
     */
    transient AudioCache.StatusListener statusListener;
    transient DeleteListener deleteListener;
    private final int capacity;
    /**
     * Access order: get and put move an entry to the end, so iteration starts at the least
     * recently used entry, which trim relies on. containsKey does not reorder.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String url) {
        return (url != null) && items.containsKey(url);
    }

    public synchronized CacheItem getItem(String url) {
        // Never null: an untracked URL gets the empty item. A hit counts as a use and moves the
        // entry to the end.
        CacheItem item = (url != null) ? items.get(url) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String url) {
        return getItem(url).state;
    }

    /** Sets the item's state and tells the status listener. */
    public void setStatus(String url, CacheItem.CacheState state) {
        // The listener is called outside the lock, so it can call back into the map or take other
        // locks without holding this one.
        synchronized (this) {
            // An unknown URL is added here, which may trim another item and delete its file.
            CacheItem item = track(url);
            if (item == null) {
                return;
            }
            item.state = state;
        }
        // Read once, so a change between the check and the call cannot leave it null.
        AudioCache.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, state);
        }
    }

    public synchronized void setPinned(String url, boolean pinned) {
        CacheItem item = track(url);
        if (item != null) {
            item.pinned = pinned;
        }
    }

    /** Sets a tracked item's size; an untracked URL stays untracked. */
    public synchronized void setSize(String url, int size) {
        CacheItem item = (url != null) ? items.get(url) : null;
        if (item != null) {
            item.size = size;
        }
    }

    public void setSizeAndStatus(String url, int size, CacheItem.CacheState state) {
        setSize(url, size);
        setStatus(url, state);
    }

    public synchronized boolean hasFile(String url) {
        CacheItem item = getItem(url);
        // Tests only for a non-empty file name, not that the file is still on disk.
        return (item.file != null) && (item.file.length() > 0);
    }

    /**
     * The full path of a tracked URL's file; for any other key, the path of the file of that name
     * in the cache directory. Empty when there is none.
     */
    public synchronized String getPath(String key) {
        if (key == null) {
            return "";
        }
        CacheItem item = items.get(key);
        // An untracked key is itself taken as the file name: "a.mp3" gives "<directory>/a.mp3".
        String name = (item != null) ? item.file : key;
        if ((name == null) || (name.length() == 0)) {
            return "";
        }
        return new File(getDirectory(), name).getPath();
    }

    public synchronized void setPath(String url, String path) {
        CacheItem item = track(url);
        if (item != null) {
            // Only the name is kept, and getPath joins it to getDirectory(), so a path in another
            // directory is read back as a file in the cache directory.
            item.file = (path != null) ? new File(path).getName() : null;
        }
    }

    /** A path in the cache directory for the URL's file, the same for the same URL. */
    public String createPath(String url) {
        String name = getDisplayName(url);
        String extension = "";
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            extension = name.substring(dot);
        }
        // For ".../song.mp3?x=1" the name is the URL's hash in hex plus ".mp3". A name whose only
        // dot is the first character gets no extension.
        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + extension).getPath();
    }

    /** The cache directory, on external storage. */
    public String getDirectory() {
        // Fixed to this path under the external storage root, whatever the app's own directories
        // are.
        return new File(Environment.getExternalStorageDirectory(),
            "Android/data/com.alrotix.discocakmad/cache/audio").getPath();
    }

    /** The last segment of the URL's path, as a name to show. */
    public String getDisplayName(String url) {
        if (url == null) {
            return "";
        }
        String path = url;
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Adds the other journal's items that this one does not track. */
    public synchronized void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            // The other journal's entries are copied under its own lock, so they are not iterated
            // while it changes.
            copy = new LinkedHashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
            if (!items.containsKey(entry.getKey())) {
                // The item objects themselves are shared, so a later change to one shows in both
                // journals.
                items.put(entry.getKey(), entry.getValue());
            }
        }
        // Merging can push this journal over capacity, so items may be dropped and files deleted
        // here.
        trim();
    }

    /** Writes the journal to the app-private file of that name; the listeners are not written. */
    public synchronized void save(Context context, String filename) throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
        try {
            out.writeObject(this);
        }
        finally {
            out.close();
        }
    }

    /** The journal in the app-private file of that name, without listeners. */
    public static AudioCacheMap load(Context context, String filename)
            throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename));
        try {
            return (AudioCacheMap) in.readObject();
        }
        finally {
            in.close();
        }
    }

    /** The item for the URL, added when it is not tracked yet. */
    private CacheItem track(String url) {
        // Null, empty or EMPTY gives null, and every caller then skips the change.
        if ((url == null) || (url.length() == 0) || (this == EMPTY)) {
            return null;
        }
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
            // The new entry is last, so it is dropped only when every older item is pinned; then
            // the returned item is no longer in the journal.
            trim();
        }
        return item;
    }

    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // Pinned items are skipped, so a journal whose items are all pinned stays over capacity.
        while ((items.size() > capacity) && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            CacheItem item = entry.getValue();
            if (item.pinned) {
                continue;
            }
            // The entry leaves even when the delete fails; the listener is told the result.
            iterator.remove();
            if ((item.file != null) && (item.file.length() > 0)) {
                File file = new File(getDirectory(), item.file);
                if (file.exists()) {
                    boolean deleted = file.delete();
                    if (deleteListener != null) {
                        deleteListener.onDeleted(entry.getKey(), file.getPath(), deleted);
                    }
                }
            }
        }
    }
}
