package com.ixrelin.library.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * One blocking HTTP exchange on the calling thread; send() fills in the response code, headers and
 * body that the getters return.
 */
public class WebRequest {
    protected String _url;
    protected Map<String, String> _headers = new HashMap<String, String>();
    protected HttpMethodType _method;
    protected byte[] _dataToSend;

    protected byte[] _response;
    protected Map<String, String> _responseHeaders = new HashMap<String, String>();
    protected int _responseCode = -1;
    /**
     * Seconds; used for both the connect and read timeouts after multiplying by 1000.
     */
    protected int _timeout = 30;
    /**
     * send() checks this only after the response code arrives and on IO failure; setting it does
     * not interrupt a connection in progress.
     */
    protected volatile boolean cancelled = false;

    /**
     * headers is kept as given, not copied, so addHeader and removeHeader change the caller's map.
     */
    public WebRequest(String url, Map<String, String> headers, HttpMethodType method, byte[] dataToSend){
        this._url = url;
        this._headers = headers;
        this._method = method;
        this._dataToSend = dataToSend;
    }

    public WebRequest(String url){
        this(url, new HashMap<String, String>());
    }

    public WebRequest(String url, Map<String, String> headers){
        this(url, headers, HttpMethodType.GET);
    }

    public WebRequest(String url, HttpMethodType method){
        this(url, new HashMap<String, String>(), method);
    }

    public WebRequest(String url, Map<String, String> headers, HttpMethodType method){
        // An empty body still produces a Content-Length of 0.
        this(url, headers, method, new byte[]{});
    }

    public WebRequest(String url, HttpMethodType method, byte[] dataToSend){
        this(url, new HashMap<String, String>(), method, dataToSend);
    }

    protected void setupHttpUrlConnection(HttpURLConnection connection) throws IOException{
        connection.setRequestMethod(_method.value());
        connection.setUseCaches(false);

        // Loop through our HTTP headers and write them
        for(Map.Entry<String, String> entry : this._headers.entrySet()){
            connection.setRequestProperty(entry.getKey(), entry.getValue());

        }

        //set our timeout for connecting and reading
        int timeoutMilli = _timeout * 1000;
        connection.setConnectTimeout(timeoutMilli);
        connection.setReadTimeout(timeoutMilli);
    }

    protected void addRequestData(HttpURLConnection connection) throws IOException{
        connection.setRequestProperty("Content-Length", Integer.toString(_dataToSend.length));

        //Dev note: PUT and POST require setDoOutput to be set to true and the requestProperty
        // written *BEFORE* writing our data.
        if(_method != HttpMethodType.GET && _method != HttpMethodType.HEAD) {
            connection.setDoOutput(true);
            // Get a stream object so we can write to the connection
            OutputStream writer = connection.getOutputStream();
            writer.write(_dataToSend);
            writer.close();
        }
    }

    protected InputStream getConnectionInputStream(HttpURLConnection connection) throws IOException{
        InputStream stream;
        String contentEncoding = connection.getHeaderField("Content-Encoding");

        // Only an exact lower-case "gzip" value is unwrapped; any other encoding is returned as
        // is.
        if("gzip".equals(contentEncoding)){
            stream = new GZIPInputStream(connection.getInputStream());
        } else {
            stream = connection.getInputStream();
        }

        return stream;
    }

    protected void fillInResponse(HttpURLConnection connection) throws IOException {
        InputStream stream = getConnectionInputStream(connection);

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            byte[] bytes = new byte[1024]; //using byte buffer to increase read speed
            int bytesRead;
            // Reads until end of stream; the finally block closes the input even when a read
            // fails, and _response is set only after a full read.
            while ((bytesRead = stream.read(bytes)) != -1) {
                output.write(bytes, 0, bytesRead);
            }
        } finally {
            stream.close();
            output.flush();
            output.close();
        }

        this._response = output.toByteArray();
    }

    protected void fillInResponseHeaders(HttpURLConnection connection){
        // Gets the Header Fields from the HttpURLConnection Method and adds them to our response headers member
        Map<String, List<String>> headers = connection.getHeaderFields();
        // Loops through the headers in the HashMap
        for(Map.Entry<String, List<String>> entry : headers.entrySet()){
            // Gets the name associated with all the values for the header
            String name = entry.getKey();
            // Loop through the values and append them to the complete string
            StringBuilder value = new StringBuilder();
            // Multiple values for one header are joined with ';'. HttpURLConnection also reports
            // the status line under a null key, which HashMap stores under null.
            value.append(entry.getValue().get(0));
            for(int x = 1; x < entry.getValue().size(); x++){
                value.append(";");
                value.append(entry.getValue().get(x));
            }
            this._responseHeaders.put(name, value.toString());
        }
    }

    protected void setupConnection(HttpURLConnection connection) throws IOException, MalformedURLException {
        setupHttpUrlConnection(connection);
        // Here is where we would do any extra setup...
    }

    public void addHeader(String name, Object value){
        this._headers.put(name, value.toString());
    }

    public void removeHeader(String name){
        this._headers.remove(name);
    }

    public String getHeader(String name){
        // Throws NullPointerException when the header is absent.
        return this._headers.get(name).toString();
    }

    /**
     * Connects to the url and captures the response. The response is then broken down to give access
     * to the headers, status and body.
     * @throws WebRequestException Occurs when the data can not be retrieved.
     */
    public void send() throws WebRequestException {
        HttpURLConnection connection = null;
        // A local copy, so the catch block uses the flag as last read rather than any later
        // change.
        boolean cancelled = this.cancelled;

        try {
            URL url = new URL(_url);
            connection = (HttpURLConnection)url.openConnection();
            setupConnection(connection);
            // Output settings and the body must be written before connect(); GET and HEAD only get
            // Content-Length.
            addRequestData(connection);
            connection.connect();

            //need to get the response code so we can see if we were redirected or not
            _responseCode = connection.getResponseCode();
            // Cancellation only takes effect here, after the status arrives and before headers or
            // body are read.
            cancelled = this.cancelled;

            if(cancelled){
                throw new WebRequestException(WebRequestException.REQUEST_CANCELLED);
            }

            fillInResponseHeaders(connection);

            // Anything other than OK is reported as an error
            if(_responseCode != HttpURLConnection.HTTP_OK){
                // getResponseCode returns -1 when the response is not valid HTTP.
                if(_responseCode != -1)
                    throw new WebRequestException(_responseCode);
                else
                    throw new WebRequestException(WebRequestException.UNKNOWN_ERROR);
            }

            fillInResponse(connection);
        } catch(IOException ex){
            // Once the flag was seen set, any IO error is reported as a cancellation.
            if(cancelled) {
                throw new WebRequestException(WebRequestException.REQUEST_CANCELLED);
            }

            // This is an ugly hack...  Check if the error is really an authentication challenge response
            if(ex.getMessage() != null && ex.getMessage().contains("Received authentication challenge is")) {
                // We do have an authentication challenge condition, so set it as such
                throw new WebRequestException(HttpURLConnection.HTTP_UNAUTHORIZED);
            }
            else{
                throw new WebRequestException(WebRequestException.IO_ERROR);
            }
        } finally {
            //close the connection
            if(connection != null){
                // Runs after success as well; the body has already been copied into memory by
                // then.
                connection.disconnect();
            }
        }
    }

    // Gets the url
    public String getUrl() { return this._url; }

    // Gets the method
    public HttpMethodType getMethod() { return this._method; }

    public byte[] getRequest(){
        return this._dataToSend;
    }

    // Gets the raw response
    public byte[] getResponse() { return this._response; }
    /**
     * Decodes with the platform default charset; _response is null until a successful send, so
     * this throws before then.
     */
    public String getResponseAsString() { return new String(this._response); }

    // Gets the response code of the remote server
    public int getHttpResponseCode() { return this._responseCode; }

    // Gets the response header map
    public Map<String, String> getResponseHeaders() { return this._responseHeaders; }

    public int getTimeout() {
        return this._timeout;
    }

    public void setTimeout(int seconds) {
        this._timeout = seconds;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
