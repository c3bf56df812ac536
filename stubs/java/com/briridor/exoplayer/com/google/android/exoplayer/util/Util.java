// Stand-in for the repackaged ExoPlayer 1.x type of the same name that the Virtuoso download SDK ships: platform and stream helpers.
package com.briridor.exoplayer.com.google.android.exoplayer.util;

import android.os.Build;

import com.briridor.VersionInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public final class Util {
    private Util() {
    }

    public static final int SDK_INT = Build.VERSION.SDK_INT;

    public static String getUserAgent() {
        String version;
        try {
            version = new JSONObject(VersionInfo.VERSION_DATA).optString("MajorMinorPatch");
        } catch (JSONException e) {
            version = "";
        }
        return "Virtuoso/" + version + " (Linux;Android " + Build.VERSION.RELEASE + ")";
    }

    public static long ceilDivide(long numerator, long denominator) {
        return (numerator + denominator - 1) / denominator;
    }

    /** Closes the connection's stream without reading the rest of a long response. */
    public static void maybeTerminateInputStream(HttpURLConnection connection, long bytesRemaining) {
        if (connection != null && bytesRemaining > 2048) {
            connection.disconnect();
        }
    }
}
