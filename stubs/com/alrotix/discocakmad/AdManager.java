package com.alrotix.discocakmad;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: no ad is fetched or shown, and the
 * banner space stays empty.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    public static void resume() {
    }
}
