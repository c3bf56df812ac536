// Stand-in for the Virtuoso download SDK's UnsupportedDrmException: 1 scheme unsupported,
// 2 the DRM could not be opened.
package com.briridor.virtuososdk.client.drm;

public class UnsupportedDrmException extends Exception {
    public final int reason;

    public UnsupportedDrmException(int reason, Exception cause) {
        super("unsupported DRM (" + reason + ")", cause);
        this.reason = reason;
    }
}
