package com.ixrelin.retune.helpers;

/**
 * TimeFormatter is a helper class to format durations into text suitable for displaying on the UI.
 *
 */
public class TimeFormatter {

    /**
     * millisecondsToString Takes in a long value representing an amount of milliseconds and returns
     * the format in hours:minutes:seconds.  If there are no hours, the hours portion is removed.
     *
     * @param input Input milliseconds
     * @return Formatted output
     */
    public static String millisecondsToString(long input) {
        // Example: 3,723,000 ms is 1 h, 2 min, 3 s, giving "1:02:03". 63,000 ms has no hours and
        // gives "1:03".
        long hours = input / (60 * 60 * 1000);
        input -= (hours * 60 * 60 * 1000);
        long minutes = input / (60 * 1000);
        input %= (60 * 1000);
        // Leftover milliseconds are truncated, not rounded: 1,999 ms shows as "0:01".
        long seconds = input / 1000;

        StringBuffer result = new StringBuffer();
        if (hours > 0) {
            result.append(hours);
            result.append(":");
            if (minutes < 10) {
                result.append("0");
            }
        }

        result.append(minutes);
        result.append(":");

        if (seconds < 10) {
            result.append("0");
        }
        result.append(seconds);
        return result.toString();
    }
}
