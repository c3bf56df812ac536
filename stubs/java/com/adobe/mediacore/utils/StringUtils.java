// Stand-in for Adobe media-core's StringUtils (com.adobe.mediacore.utils.StringUtils): string helpers.
package com.adobe.mediacore.utils;

public final class StringUtils {

    private StringUtils() {
    }

    /** The extension of the URL's last path segment, without query or fragment: "m3u8" for ".../a.m3u8?t=1"; "" if none. */
    public static String getFileExtension(String url) {
        if (url == null) {
            return "";
        }
        String path = url;
        int end = path.length();
        int query = path.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = path.indexOf('#');
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        path = path.substring(0, end);
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot + 1) : "";
    }
}
