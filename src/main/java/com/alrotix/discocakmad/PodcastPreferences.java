package com.alrotix.discocakmad;

import android.content.Context;

/**
 * Static helpers only; the private constructor keeps it from being instantiated.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The app offers no other mode, so remote tracks are always streamed. */
    public static PlaybackMode getPlaybackMode(Context context) {
        return PlaybackMode.STREAM;
    }
}
