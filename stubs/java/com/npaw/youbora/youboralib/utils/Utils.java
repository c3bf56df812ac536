// Stand-in for the Youbora library 5 helpers (com.npaw.youbora.youboralib.utils.Utils); the rendition is built as the
// library 6 stand-in builds it.
package com.npaw.youbora.youboralib.utils;

import com.npaw.youbora.lib6.YouboraUtil;

public final class Utils {

    private Utils() {
    }

    public static String buildRenditionString(int width, int height, int bitrate) {
        return YouboraUtil.buildRenditionString(width, height, bitrate);
    }
}
