package com.alrotix.discocakmad;

import java.io.Serializable;

/** What the cache knows of one track: its state, its file and whether the file is kept. */
public class CacheItem implements Serializable {

    /**
     * A fixed version, so stored items read back as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public enum CacheState {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        STREAMING,
        PLAYING,
        PAUSED,
        STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    /** A pinned item's file is kept: it is not removed to make room. */
    public boolean pinned;
    /** The file's name in the cache directory, or null. */
    public String file;
    /** The estimated size of the loaded track. */
    public int size;

    /**
     * Every call returns the same shared instance.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
