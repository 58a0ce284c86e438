/*
 * Integer codes for repeat: none is 0, a single song is 1, all is 2.
 */
package com.ixrelin.retune.data.enums;

public class RepeatState {

    public static int NONE = 0;
    public static int SINGLE = 1;
    public static int ALL = 2;
}
