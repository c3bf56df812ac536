// Stand-in for the repackaged ExoPlayer 1.x type of the same name that the Virtuoso download SDK ships: argument checks.
package com.briridor.exoplayer.com.google.android.exoplayer.util;

import android.text.TextUtils;

public final class Assertions {
    private Assertions() {
    }

    public static String checkNotEmpty(String s) {
        if (TextUtils.isEmpty(s)) {
            throw new IllegalArgumentException();
        }
        return s;
    }
}
