// Stand-in for the repackaged ExoPlayer 1.x type of the same name that the Virtuoso download SDK ships: reads a container format.
package com.briridor.exoplayer.com.google.android.exoplayer.extractor;

import java.io.IOException;

public interface Extractor {
    int RESULT_CONTINUE = 0;
    int RESULT_SEEK = 1;
    int RESULT_END_OF_INPUT = -1;

    /** Whether the input starts like this extractor's format; reads from the start of the input. */
    boolean sniff(ExtractorInput input) throws IOException, InterruptedException;

    void init(ExtractorOutput output);

    int read(ExtractorInput input, PositionHolder seekPosition) throws IOException, InterruptedException;

    void seek();
}
