/*
 * Integer codes for special playlist kinds, held as compile-time constants. The numbering has gaps
 * (3, 8, 11 and 14 have no name here), so the codes cannot be used as a dense index.
 */
package com.ixrelin.retune.data.enums;

public class PlaylistSpecialType {
    public static final int PODCASTS = 1;
    public static final int ITUNES_DJ = 2;
    public static final int MOVIES = 4;
    public static final int TV_SHOWS = 5;
    public static final int MUSIC = 6;
    public static final int BOOKS = 7;
    public static final int PURCHASED_ON_DEVICE = 9;
    public static final int RENTALS = 10;
    public static final int GENIUS = 12;
    public static final int ITUNES_U = 13;
    public static final int GENIUS_MIXES = 15;
    public static final int GENIUS_MIX = 16;
}
