package com.ixrelin.retune.helpers;

import java.util.Locale;

/**
 * Formats DMAP ids, which are unsigned on the wire but read into signed ints and longs. Hex is
 * upper case without padding or prefix; callers put the "0x" in front.
 */
public class IdHelper {

    public static String intToHex(int id) {
        return Integer.toHexString(id).toUpperCase(Locale.ENGLISH);
    }

    public static String longToHex(long id) {
        return Long.toHexString(id).toUpperCase(Locale.ENGLISH);
    }

    public static String unsignedIntAsString(int id) {
        return Integer.toUnsignedString(id);
    }

    public static String unsignedLongAsString(long id) {
        return Long.toUnsignedString(id);
    }
}
