/*
 * Performs one blocking HTTP request to the base URL plus path and keeps the whole body in memory.
 * sendRequest runs on a worker thread. cancel may be called from another thread; it marks the
 * request cancelled under cancelLock, then disconnects so a blocked read ends with an IOException.
 * Both the normal path and the IOException path check that flag, so a cancel seen before the body
 * is stored surfaces as LibraryRequestCancelException instead. getResponse returns the body only
 * after sendRequest has returned normally.
 */
package com.ixrelin.retune.net;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class LibraryRequest {

    private static final String TAG = LibraryRequest.class.getSimpleName();

    private String baseUrl = "";
    private String path = "";
    private String fullUrl = "";
    private byte[] response = null;
    /**
     * Set by sendRequest and read by cancel from another thread; while it is null, cancel does
     * nothing, not even set the flag.
     */
    private HttpURLConnection connection = null;
    private Lock cancelLock = new ReentrantLock();
    /**
     * Guarded by cancelLock, because cancel writes it and the sending thread reads it.
     */
    private boolean cancelled = false;

    public LibraryRequest(String targetBaseUrl, String targetPath) {
        baseUrl = targetBaseUrl;
        path = targetPath;
        // Plain concatenation. The base URL has no trailing slash, so the path must supply the
        // leading '/', as in /ctrl-int/1/playstatusupdate.
        fullUrl = String.format(Locale.ENGLISH, "%s%s", baseUrl, path);
    }

    public void sendRequest(boolean keepAlive) throws IOException, LibraryRequestException, LibraryRequestCancelException {
        try {
            URL url = new URL(fullUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setAllowUserInteraction(false);

            connection.setRequestProperty("User-Agent", "RetuneAndroid");
            connection.setRequestProperty("Viewer-Only-Client", "1");
            connection.setRequestProperty("Client-Daap-Version", "3.11");
            // Container-listing requests ask the server to close the connection after replying.
            if (fullUrl.contains("containers?")) {
                connection.setRequestProperty("Connection", "close");
            }
            // Keep-alive calls get a read timeout of 0, which waits indefinitely for the server.
            // Other calls fail after 30 seconds without data; the connect timeout is 30 seconds
            // either way.
            if (keepAlive) {
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(0);
            } else {
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
            }

            Log.i(TAG, "Sending request: " + fullUrl);
            if (path.startsWith("/ctrl-int/1/playstatusupdate")) {
                Log.w(TAG, "test");
            }
            connection.connect();
            connection.getResponseCode();
            // 204 also counts as success. Its body reads as empty, so the stored response is a
            // zero-length array.
            if (connection.getResponseCode() == 200 || connection.getResponseCode() == 204) {
                InputStream responseInputStream = connection.getInputStream();
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                int bytesRead = -1;
                byte[] buffer = new byte[1024];
                while ((bytesRead = responseInputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                outputStream.flush();
                outputStream.close();
                responseInputStream.close();
                // The flag is checked only after the whole body is read, so a cancel during the
                // read discards the data instead of storing it.
                cancelLock.lock();
                boolean cancel = cancelled;
                cancelLock.unlock();
                if (cancel) {
                    throw new LibraryRequestCancelException();
                }
                response = outputStream.toByteArray();
            } else {
                Log.w(TAG, "HTTP call returned: " + connection.getResponseCode() + " on call: " + fullUrl);
                throw new LibraryRequestException(connection.getResponseCode());
            }
        } catch (IOException e)  {
            // A cancel's disconnect makes the blocking read fail with IOException; the flag tells
            // that apart from a real network error.
            cancelLock.lock();
            boolean cancel = cancelled;
            cancelLock.unlock();
            if (cancel) {
                throw new LibraryRequestCancelException();
            }
            Log.w(TAG, "HTTP call returned: " + e.getMessage() + " on call: " + fullUrl);
            throw  e;
        } finally {
            if (connection != null) {
                // Releases the connection on every outcome, including thrown exceptions.
                connection.disconnect();
            }
        }
    }

    public void cancel() {
        try {
            if (connection != null) {
                cancelLock.lock();
                // The flag is set before the disconnect, so by the time the sending thread's read
                // fails it already sees cancelled.
                cancelled = true;
                cancelLock.unlock();
                connection.disconnect();
            }
        } catch (Exception e) { }
    }

    public byte[] getResponse() {
        return response;
    }

    public String getUrl() {
        return fullUrl;
    }

    /**
     * Read by LibraryCommunicator's worker after parsing, to choose between handleCancel and
     * handleResponse.
     */
    public boolean isCancelled() {
        boolean cancel;
        cancelLock.lock();
        cancel = cancelled;
        cancelLock.unlock();
        return cancel;
    }
}
