// Stand-in for the repackaged ExoPlayer 1.x type of the same name that the Virtuoso download SDK ships: receives a track's samples.
package com.briridor.exoplayer.com.google.android.exoplayer.extractor;

public interface TrackOutput {
}
