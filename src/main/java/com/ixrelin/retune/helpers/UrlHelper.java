package com.ixrelin.retune.helpers;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Encodes a value for a single-quoted term of a DACP query expression ('tag:value'). A quote in
 * the value is escaped with a backslash so it does not end the term, and a space becomes %20
 * since a '+' there means "and".
 */
public class UrlHelper {

    public static String encodeUrl(CharSequence value) {
        try {
            return URLEncoder.encode(value.toString().replace("'", "\\'"), "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return value.toString();
        }
    }
}
