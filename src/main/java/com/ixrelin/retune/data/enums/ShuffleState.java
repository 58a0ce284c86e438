/*
 * Integer codes for shuffle: 0 is off, 1 is on.
 */
package com.ixrelin.retune.data.enums;

public class ShuffleState {

    public static int OFF = 0;
    public static int ON = 1;
}
