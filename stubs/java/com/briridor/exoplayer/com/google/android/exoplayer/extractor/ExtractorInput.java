// Stand-in for the repackaged ExoPlayer 1.x type of the same name that the Virtuoso download SDK ships: the bytes an extractor reads.
package com.briridor.exoplayer.com.google.android.exoplayer.extractor;

import java.io.IOException;

public interface ExtractorInput {
    /** Reads exactly length bytes; false if the input ended first. */
    boolean readFully(byte[] target, int offset, int length) throws IOException, InterruptedException;

    /** Skips exactly length bytes; false if the input ended first. */
    boolean skipFully(int length) throws IOException, InterruptedException;

    long getPosition();

    /** -1 when unknown. */
    long getLength();
}
