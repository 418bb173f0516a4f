/*
 * Formats durations for display as minutes and zero-padded seconds.
 */
package com.Selbetix.Music.Lamastudio;

import java.util.Locale;

final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as m:ss, e.g. 75000 gives 1:15.
     */
    static String format(long milliseconds) {
        // Integer division drops the remainder, so 75999 also gives 1:15; minutes do not roll over
        // into hours, so 3600000 gives 60:00.
        long seconds = milliseconds / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
