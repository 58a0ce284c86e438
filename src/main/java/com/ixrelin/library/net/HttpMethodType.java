/*
 * Enumerates the HTTP request methods, each carrying the exact method name passed to the
 * connection, plus a parser from a method name back to a constant.
 */
package com.ixrelin.library.net;

/**
 * Request method to be used when sending an http request.
 */
public enum HttpMethodType {
    GET ("GET"),
    POST ("POST"),
    PUT ("PUT"),
    DELETE("DELETE"),
    HEAD("HEAD"),
    OPTIONS("OPTIONS"),
    TRACE("TRACE"),
    CONNECT("CONNECT");

    private final String value;

    private HttpMethodType(String value){
        this.value = value;
    }

    public String value(){
        return this.value;
    }

    /**
     * Matching is exact and case-sensitive, so "post" or any unknown name yields GET; a null
     * argument throws NullPointerException.
     */
    public static HttpMethodType stringToHttpMethodType(String method){
        return  method.equals("POST") ? HttpMethodType.POST :
                method.equals("PUT") ? HttpMethodType.PUT :
                method.equals("PUT") ?  HttpMethodType.PUT :
                method.equals("HEAD") ? HttpMethodType.HEAD  :
                method.equals("DELETE") ? HttpMethodType.DELETE  :
                method.equals("OPTIONS") ? HttpMethodType.OPTIONS  :
                method.equals("TRACE") ? HttpMethodType.TRACE  :
                method.equals("CONNECT") ? HttpMethodType.CONNECT  :
                HttpMethodType.GET;
    }
}
