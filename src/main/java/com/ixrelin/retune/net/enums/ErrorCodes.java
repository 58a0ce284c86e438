/*
 * Negative integer codes reported when a library cannot be found.
 */
package com.ixrelin.retune.net.enums;

public class ErrorCodes {
	public static final int UNABLE_TO_FIND_LIBRARY_IN_DB = -11;
	public static final int UNABLE_TO_FIND_LIBRARY = -10;

}
