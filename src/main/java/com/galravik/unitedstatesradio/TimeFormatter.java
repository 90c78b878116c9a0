package com.galravik.unitedstatesradio;

import java.util.Locale;

/**
 * Formats a playing time.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Seconds as m:ss, or h:mm:ss from an hour on. */
    public static String format(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        return (hours > 0) ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
            : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
