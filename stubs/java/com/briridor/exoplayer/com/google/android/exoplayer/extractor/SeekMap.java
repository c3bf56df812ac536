// Stand-in for the repackaged ExoPlayer 1.x type of the same name that the Virtuoso download SDK ships: seek points of a stream.
package com.briridor.exoplayer.com.google.android.exoplayer.extractor;

public interface SeekMap {
    boolean isSeekable();
}
