package com.alrotix.discocakmad;

import java.util.Locale;

/** Formats a play time in milliseconds as m:ss, or h:mm:ss past an hour. */
public final class TimeFormat {

    private TimeFormat() {
    }

    public static String format(int ms) {
        // Negative times count as zero, and leftover milliseconds are dropped, so 59999 gives
        // "0:59".
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds = seconds % 60;
        // For example, 3723000 ms is 1 h, 2 min and 3 s, and gives "1:02:03".
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
