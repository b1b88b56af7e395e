package com.zalrevio.util;

import android.net.Uri;

/**
 * Percent-encoding of whole URLs.
 */
public class UrlUtil {

    /**
     * Characters left as they are by encodeUrl besides letters and digits: the URL's separators.
     */
    private static final String URL_ALLOWED = ":/?#[]@!$&'()*+,;=~";

    /**
     * Decodes %XX escapes (UTF-8); "+" stays "+". Malformed escapes are kept; null gives null.
     */
    public static String decodeUrl(String url) {
        return url == null ? null : Uri.decode(url);
    }

    /**
     * Escapes what may not appear in a URL (spaces, "%", non-ASCII text and the like) as UTF-8
     * %XX, leaving the scheme and separators alone. Meant for a decoded URL (decodeUrl first), so
     * an encoded one is not encoded twice by the pair; null gives null.
     */
    public static String encodeUrl(String url) {
        return url == null ? null : Uri.encode(url, URL_ALLOWED);
    }

}
