// Stand-in for the repackaged ExoPlayer 1.x type of the same name that the Virtuoso download SDK ships: where the next read starts.
package com.briridor.exoplayer.com.google.android.exoplayer.extractor;

public final class PositionHolder {
    public long position;
}
