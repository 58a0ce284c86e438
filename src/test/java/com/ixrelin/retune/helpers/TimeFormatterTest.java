/*
 * Checks millisecond-to-clock text: minutes are unpadded and seconds are always two digits. An
 * hours field appears only from 3,600,000 ms on, and then minutes are padded too.
 */
package com.ixrelin.retune.helpers;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {

    @Test
    public void showsHoursOnlyWhenThereAreAnyAndPadsTheRest() {
        assertEquals("0:00", TimeFormatter.millisecondsToString(0));
        // 1999 ms shows as 0:01, so partial seconds are dropped, not rounded up.
        assertEquals("0:01", TimeFormatter.millisecondsToString(1999));
        assertEquals("3:42", TimeFormatter.millisecondsToString(222000));
        assertEquals("59:59", TimeFormatter.millisecondsToString(3599999));
        assertEquals("1:00:00", TimeFormatter.millisecondsToString(3600000));
        assertEquals("1:02:03", TimeFormatter.millisecondsToString(3723000));
        assertEquals("12:10:00", TimeFormatter.millisecondsToString(43800000));
    }
}
