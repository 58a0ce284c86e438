/*
 * Sends HTTP GET requests to one library's host and port, each on its own thread, and reports
 * results through a Handler callback. Requests are keyed by path in a concurrent map, so a second
 * send for a path still in flight returns the same request instead of starting another one. A
 * caller can instead ask for the pending request to be cancelled first. The worker thread sends
 * the request, parses the bytes into a LibraryResponse, removes the path from the map, then calls
 * handleResponse, handleError or handleCancel. cancelAllRequests cancels and forgets every tracked
 * request while holding the same lock that guards the success and cancel callbacks.
 */
package com.ixrelin.retune.net;

import android.util.Log;

import com.ixrelin.library.net.WebRequestException;
import com.ixrelin.retune.data.Library;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class LibraryCommunicator {
    private Library library;
    private Lock lock = new ReentrantLock();
    /**
     * Maps each path to its in-flight request. The worker removes its entry when it finishes,
     * however the request ends.
     */
    private ConcurrentHashMap<String, LibraryRequest> outstandingRequests =  new ConcurrentHashMap<>();
    private String baseUrl = null;

    public LibraryCommunicator(Library targetLibrary) {
        library = targetLibrary;
        baseUrl = String.format(Locale.ENGLISH, "http://%s:%d", library.getAddress(), library.getPort());
    }

    /**
     * Shorthand for send with no cancel-if-pending, no keep-alive and treatMlitAsItem false.
     */
    public LibraryRequest send(String path, Handler handler) {
        return send(path, false, false, false, handler);
    }

    public LibraryRequest send(String path, boolean keepAlive, Handler handler) {
        return send(path, false, keepAlive, false, handler);
    }

    /**
     * Returns the request now tracked for path, whether it is new or reused. The HTTP call runs on
     * a new thread, so this method returns at once.
     */
    public LibraryRequest send(final String path, boolean cancelIfRequestPending, final boolean keepAlive, final boolean treatMlitAsItem, final Handler handler) {

        LibraryRequest request = null;

        // No lock here: a caller may hold its own lock that a handler running under this one takes.
        request = outstandingRequests.get(path);
        if (request != null && cancelIfRequestPending) {
            request.cancel();
            // The two-argument remove drops the entry only if it still maps to this request, so an
            // entry another thread stored in the meantime is kept.
            outstandingRequests.remove(path, request);
            request = null;
        }

        if (request == null) {
            final LibraryRequest finalRequest = new LibraryRequest(baseUrl, path);
            // putIfAbsent covers the race between the get above and this insert. If another thread
            // registered the same path first, its request is returned and no thread is started.
            LibraryRequest existing = outstandingRequests.putIfAbsent(path, finalRequest);
            if (existing != null) {
                return existing;
            }

            Thread callThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        finalRequest.sendRequest(keepAlive);

                        LibraryResponse response = null;
                        try {
                            response = new LibraryResponse(finalRequest.getUrl(), finalRequest.getResponse(), treatMlitAsItem);
                        } catch (Exception e) {
                            // The path is removed before the callback, so a handler that resends
                            // the same path starts a fresh request rather than getting this
                            // finished one.
                            outstandingRequests.remove(path);
                            lock.lock();

                            try {
                                // -3: response could not be parsed
                                handler.handleError(-3);
                            } finally {
                                lock.unlock();
                            }
                            return;
                        }

                        outstandingRequests.remove(path);
                        // Success, cancel and parse-failure callbacks run on this worker thread
                        // under the shared lock. That serialises them with each other and with
                        // cancelAllRequests.
                        lock.lock();
                        try {
                            // A cancel can arrive after the body was fully read; this check turns
                            // it into handleCancel instead of delivering the response.
                            if (finalRequest.isCancelled()) {
                                handler.handleCancel();
                            } else {
                                handler.handleResponse(response);
                            }
                        } catch (Exception e) {
                            Log.w("Soemthing", "error");
                            e.printStackTrace();
                        } finally {
                            lock.unlock();
                        }
                    } catch (LibraryRequestException e) {
                        // The server answered with a status other than 200 or 204, and that code
                        // is passed on to the handler.
                        outstandingRequests.remove(path);
                        handler.handleError(e.getHttpErrorCode());
                    } catch (LibraryRequestCancelException e) {
                        // Raised when cancel() set the flag before or during the read.
                        outstandingRequests.remove(path);
                        handler.handleCancel();
                    } catch (IOException e) {
                        outstandingRequests.remove(path);
                        // Any other network failure is reported with the library's generic IO
                        // error code.
                        handler.handleError(WebRequestException.IO_ERROR);
                    }
                }
            });
            callThread.start();
            request = finalRequest;
        }
        return request;
    }

    public void cancelAllRequests() {
        lock.lock();
        for (LibraryRequest currentRequest : outstandingRequests.values()) {
            currentRequest.cancel();
        }
        // Once the map is cleared, later sends for the same paths start new requests.
        outstandingRequests.clear();
        lock.unlock();
    }

    public Library getLibrary() { return library; }
    public String getBaseUrl() { return baseUrl; }

    /**
     * Callback type for send. handleCancel does nothing by default, so only handlers that react to
     * cancellation override it.
     */
    public static abstract class Handler {
        public abstract void handleResponse(LibraryResponse response);
        public abstract void handleError(int responseCode);
        public void handleCancel() { }
    }
}
