/*
 * Checked exception that carries the HTTP status of a failed request, so a handler gets a numeric
 * code rather than a message.
 */
package com.ixrelin.retune.net;

public class LibraryRequestException extends Exception {
    /**
     * Zero only as a field default; every constructor overwrites it with its errorCode argument.
     */
    private int httpErrorCode = 0;

    public LibraryRequestException(int errorCode, String detailMessage) {
        super(detailMessage);
        httpErrorCode = errorCode;
    }

    public LibraryRequestException(int errorCode, String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
        httpErrorCode = errorCode;
    }

    public LibraryRequestException(int errorCode, Throwable throwable) {
        super(throwable);
        httpErrorCode = errorCode;
    }

    /**
     * LibraryRequest uses this form with any status other than 200 or 204, for example 404.
     */
    public LibraryRequestException(int errorCode) {
        this(errorCode, "");
    }

    public int getHttpErrorCode() {
        return httpErrorCode;
    }
}
