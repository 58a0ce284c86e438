/*
 * Integer codes for ways of queueing items; the values skip numbers and are not a dense range.
 */
package com.ixrelin.retune.data.enums;

public class UpNextMode {

    public static int PLAY_NOW = 0x00000001;
    public static int SHUFFLE = 0x00000002;
    public static int PLAY_NEXT = 0x00000003;
    public static int ADD_TO_UP_NEXT = 0x00000005;
    public static int ADD_TO_PLAY_QUEUE = 0x00000063;
}
