// Stand-in for OkGo's HttpUtils: derives a file name for a download.
package com.lzy.okgo.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;

public final class HttpUtils {
    // filename*=charset'lang'value (RFC 5987) or filename="value" / filename=value
    private static final Pattern EXT_FILENAME = Pattern.compile("filename\\*\\s*=\\s*([^';]*)'[^']*'([^;]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern FILENAME = Pattern.compile("filename\\s*=\\s*(\"([^\"]*)\"|[^;]*)", Pattern.CASE_INSENSITIVE);

    private HttpUtils() {
    }

    /**
     * The name from the Content-Disposition header, else the last path segment of url, else a
     * generated one. Directory parts are dropped, so the name never leaves the target folder.
     */
    public static String getNetFileName(okhttp3.Response response, String url) {
        String name = response == null ? null : fromContentDisposition(response.header("Content-Disposition"));
        if (isEmpty(name)) {
            name = fromUrl(url);
        }
        if (isEmpty(name)) {
            name = "file_" + System.currentTimeMillis();
        }
        return name;
    }

    private static String fromContentDisposition(String header) {
        if (header == null) {
            return null;
        }
        Matcher ext = EXT_FILENAME.matcher(header);
        if (ext.find()) {
            String charset = ext.group(1).trim();
            String name = clean(decode(ext.group(2).trim(), charset.isEmpty() ? "UTF-8" : charset));
            if (!isEmpty(name)) {
                return name;
            }
        }
        Matcher plain = FILENAME.matcher(header);
        if (plain.find()) {
            String value = plain.group(2) != null ? plain.group(2) : plain.group(1);
            return clean(decode(value.trim(), "UTF-8"));
        }
        return null;
    }

    private static String fromUrl(String url) {
        if (url == null) {
            return null;
        }
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl != null) {
            List<String> segments = httpUrl.pathSegments();
            return clean(segments.get(segments.size() - 1));
        }
        String path = url;
        int cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        cut = path.indexOf('#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        return clean(decode(path, "UTF-8"));
    }

    /** Percent-decodes; a '+' stays a '+'. Returns the input when it cannot be decoded. */
    private static String decode(String value, String charset) {
        try {
            return URLDecoder.decode(value.replace("+", "%2B"), charset);
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return value;
        }
    }

    /** Keeps the part after the last slash; null for an empty name, "." or "..". */
    private static String clean(String name) {
        if (name == null) {
            return null;
        }
        name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1).trim();
        if (name.isEmpty() || ".".equals(name) || "..".equals(name)) {
            return null;
        }
        return name;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
