/*
 * Exception for failed web requests, carrying a code that is either an HTTP status or one of the
 * negative local codes.
 */
package com.ixrelin.library.net;

/**
 * Occurs when a request can not be performed.
 */
public class WebRequestException extends Exception {
    private static final long serialVersionUID = 8202464041870160166L;
    /**
     * Negative values cannot clash with HTTP statuses; WebRequest uses them for an I/O failure, an
     * unusable response code and cancellation.
     */
    public static final int IO_ERROR = -2;
    public static final int UNKNOWN_ERROR = -3;
    public static final int REQUEST_CANCELLED = -4;
    protected int _httpErrorCode = -1;

    public WebRequestException() {
    }

    public WebRequestException(int errorCode){
        super("Http Error of: " + errorCode);
        _httpErrorCode = errorCode;
    }

    public WebRequestException(int errorCode, String message){
        super(message);
        _httpErrorCode = errorCode;
    }

    public WebRequestException(String message) {
        super(message);
    }

    public WebRequestException(Throwable cause) {
        super(cause);
    }

    public WebRequestException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * An Exception argument picks this overload rather than the Throwable one, so only its message
     * is kept.
     */
    public WebRequestException(Exception ex) {
        super(ex.getMessage());
    }

    /**
     * Provides the ability to get the proper http error code when thrown.
     */
    public int getHttpErrorCode(){
        return _httpErrorCode;
    }
}
