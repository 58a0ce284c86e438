package com.ixrelin.library.notifications.bodies;

/**
 * Failure body carrying the error code (an HTTP status or a negative library code) and a message.
 */
public class ErrorCodeBody {
	private int errorCode = 0;
	private String message = "";
	
	public ErrorCodeBody(int anErrorCode, String aMessage) {
		errorCode = anErrorCode;
		message = aMessage;
	}
	
	public int getErrorCode() {
		return errorCode;
	}
}
