// Stand-in for the Virtuoso download SDK's client type ISegmentedAsset: an HLS, HSS or DASH
// asset made of segments.
package com.briridor.virtuososdk.client;

import android.content.Context;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public interface ISegmentedAsset extends IAsset {
    int getTotalSegments();

    int getTotalSegmentsComplete();

    long getDuration();

    String getLocalBaseDir();

    /** The local proxy URL the player opens, or null while the asset may not play. */
    URL getPlaylist() throws MalformedURLException;

    List<ISegment> getSegments();

    List<ISegment> getSegments(Context context);
}
