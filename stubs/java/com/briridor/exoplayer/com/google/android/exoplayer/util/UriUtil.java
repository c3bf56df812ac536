// Stand-in for the repackaged ExoPlayer 1.x type of the same name that the Virtuoso download SDK ships: resolves a reference against a base URI.
package com.briridor.exoplayer.com.google.android.exoplayer.util;

import java.net.URI;

public final class UriUtil {
    private UriUtil() {
    }

    public static String resolve(String base, String reference) {
        if (reference == null) {
            return base;
        }
        if (base == null || base.isEmpty()) {
            return reference;
        }
        try {
            return URI.create(base).resolve(URI.create(reference.trim().replace(" ", "%20"))).toString();
        } catch (IllegalArgumentException e) {
            return reference;
        }
    }
}
