package com.ixrelin.library.helpers;

public class StringUtils {

    /**
     * Case-insensitive comparison; two nulls are equal, a single null is not.
     */
    public static boolean equal(String str1, String str2) {
        if ((str1 == null) & (str2 == null)) {
            return true;
        }
        boolean eitherNull = ((str1 == null) & (str2 != null));
        eitherNull |= ((str1 == null));
        eitherNull |= ((str2 == null));
        // Reached only with both non-null; lowercasing makes "Wlan" equal "WLAN".
        return !eitherNull && (str1.toLowerCase().equals(str2.toLowerCase()));
    }
}
