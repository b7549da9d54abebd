package com.miritix.babirye;

/**
 * Formats a time in milliseconds as "m:ss", or "h:mm:ss" from one hour on.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * Uses integer division, so milliseconds are truncated rather than rounded: 3725000 ms is 3725
     * s, giving 1 hour, 62 % 60 = 2 minutes and 5 s, so "1:02:05".
     */
    public static String format(int ms) {
        int seconds = ms / 1000;
        int hours = seconds / 3600,
            minutes = seconds / 60 % 60;
        seconds %= 60;
        if (hours > 0)
            return String.format(java.util.Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(java.util.Locale.US, "%d:%02d", minutes, seconds);
    }
}
