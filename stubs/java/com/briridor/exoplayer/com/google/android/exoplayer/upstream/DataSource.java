// Stand-in for the repackaged ExoPlayer 1.x type of the same name that the Virtuoso download SDK ships: a source of bytes.
package com.briridor.exoplayer.com.google.android.exoplayer.upstream;

import java.io.IOException;

public interface DataSource {
    /** Returns the number of bytes that can be read, or -1 when unknown. */
    long open(DataSpec dataSpec) throws IOException;

    void close() throws IOException;

    /** Returns the bytes read, or -1 at the end. */
    int read(byte[] buffer, int offset, int readLength) throws IOException;
}
