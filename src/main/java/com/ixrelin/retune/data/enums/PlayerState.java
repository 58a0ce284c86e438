/*
 * Integer codes for the disabled, paused and playing states, compared as plain ints.
 */
package com.ixrelin.retune.data.enums;

public class PlayerState {

    public static int DISABLED = 2;
    public static int PAUSED = 3;
    public static int PLAYING = 4;
}
