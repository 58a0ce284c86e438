package com.ixrelin.retune.helpers;

import java.util.Comparator;

/**
 * SortFunctions is a helper class for generic sort implementations for Retune
 *
 */
public class SortFunctions {

    /**
     * stringSort is a comparator implementation for sorting strings which have a prefix of '#'.  These
     * strings will be sorted at the end of all sorting for better viewability.
     *
     * @return Comparator implementation for sorting
     */
    public static Comparator<String> stringSort() {
        // Strings starting with '#' sort after all others. Empty strings skip that rule and fall
        // through to compareTo, so "" sorts first.
        return new Comparator<String>() {
            @Override
            public int compare(String s, String s1) {
                if (s.length() > 0 && s1.length() > 0) {
                    if (s.charAt(0) == '#' && s1.charAt(0) != '#') {
                        return 1;
                    } else if (s.charAt(0) != '#' && s1.charAt(0) == '#') {
                        return -1;
                    } else if (s.charAt(0) == '#' && s1.charAt(0) == '#') {
                        // Any two '#' strings compare equal, so their order is whatever the sort
                        // leaves.
                        return 0;
                    }
                }
                return s.compareTo(s1);
            }
        };
    }
}
