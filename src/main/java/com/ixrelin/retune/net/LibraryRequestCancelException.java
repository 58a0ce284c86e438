/*
 * Checked exception that signals a request was cancelled rather than failed.
 */
package com.ixrelin.retune.net;

public class LibraryRequestCancelException extends Exception {
    /**
     * LibraryRequest throws this no-argument form, which carries an empty message and no cause.
     */
    public LibraryRequestCancelException() {
        this("");
    }

    public LibraryRequestCancelException(String detailMessage) {
        super(detailMessage);
    }

    public LibraryRequestCancelException(Throwable throwable) {
        super(throwable);
    }

    public LibraryRequestCancelException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
