// Stand-in for the repackaged ExoPlayer 1.x type of the same name that the Virtuoso download SDK ships: MIME type helpers.
package com.briridor.exoplayer.com.google.android.exoplayer.util;

public final class MimeTypes {
    private MimeTypes() {
    }

    public static boolean isText(String mimeType) {
        return mimeType != null && (mimeType.startsWith("text/") || mimeType.equals("application/ttml+xml")
                || mimeType.equals("application/x-subrip"));
    }
}
