// Stand-in for the repackaged ExoPlayer 1.x type of the same name that the Virtuoso download SDK ships: what to read from a URI.
package com.briridor.exoplayer.com.google.android.exoplayer.upstream;

import android.net.Uri;

public final class DataSpec {
    public final Uri uri;
    public final long position;
    public final long length;
    public final String key;
    public final int flags;
    public final byte[] postBody;

    public DataSpec(Uri uri, long position, long length, String key) {
        this.uri = uri;
        this.position = position;
        this.length = length;
        this.key = key;
        this.flags = 0;
        this.postBody = null;
    }
}
