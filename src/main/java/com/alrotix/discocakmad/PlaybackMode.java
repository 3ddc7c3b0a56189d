package com.alrotix.discocakmad;

/** How remote tracks are played: streamed from their URL. */
public enum PlaybackMode {
    /**
     * This is the only mode, so every remote track is played from its URL.
     */
    STREAM
}
