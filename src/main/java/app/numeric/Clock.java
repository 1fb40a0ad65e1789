/*
 * Gives the current epoch time in whole seconds and formats a second count as a short duration.
 */
package app.numeric;

public class Clock {

    /** The time now, in seconds since the epoch. */
    public static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Seconds in the largest unit or two: "45s", "12m", "2h 5m". */
    public static String formatDurationShort(int seconds) {
        if (seconds < 60) return seconds + "s";
        if (seconds < 3600) return seconds / 60 + "m";
        // For example, 7500 seconds gives 2 hours with 300 seconds left, so "2h 5m"; leftover
        // seconds are dropped.
        return seconds / 3600 + "h " + seconds % 3600 / 60 + "m";
    }
}
