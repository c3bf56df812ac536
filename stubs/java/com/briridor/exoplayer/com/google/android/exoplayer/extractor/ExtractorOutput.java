// Stand-in for the repackaged ExoPlayer 1.x type of the same name that the Virtuoso download SDK ships: receives what an extractor finds.
package com.briridor.exoplayer.com.google.android.exoplayer.extractor;

import com.briridor.virtuososdk.client.drm.IDrmInitData;

public interface ExtractorOutput {
    TrackOutput track(int id);

    void endTracks();

    void seekMap(SeekMap seekMap);

    void drmInitData(IDrmInitData drmInitData);
}
