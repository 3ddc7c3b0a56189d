package com.alrotix.discocakmad;

/** Whether tracks may be downloaded now; the app sets no limit on the network used. */
public final class WifiDownloadPolicy {

    private WifiDownloadPolicy() {
    }

    public static boolean isAllowed() {
        // It takes no Context, so it cannot look at the network.
        return true;
    }
}
