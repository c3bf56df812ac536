// Stand-in for the Youbora library 6 helpers (com.npaw.youbora.lib6.YouboraUtil).
package com.npaw.youbora.lib6;

import java.util.Locale;

public final class YouboraUtil {

    private YouboraUtil() {
    }

    /**
     * "1280x720@2.5Mbps" for 1280, 720 and 2500000 bits per second; the size is left out when unknown (0 or less),
     * and so is the bitrate ("1280x720"); null when both are unknown.
     */
    public static String buildRenditionString(int width, int height, long bitrate) {
        StringBuilder rendition = new StringBuilder();
        if (width > 0 && height > 0) {
            rendition.append(width).append('x').append(height);
        }
        if (bitrate > 0) {
            if (rendition.length() > 0) {
                rendition.append('@');
            }
            if (bitrate < 1000) {
                rendition.append(bitrate).append("bps");
            } else if (bitrate < 1000000) {
                rendition.append(String.format(Locale.US, "%.0fKbps", bitrate / 1e3));
            } else {
                rendition.append(String.format(Locale.US, "%.1fMbps", bitrate / 1e6));
            }
        }
        return rendition.length() > 0 ? rendition.toString() : null;
    }
}
