// Stand-in for the Virtuoso download SDK's engine type IHssManifest: a parsed smooth streaming
// manifest.
package com.briridor.virtuososdk.internal.interfaces.hss;

import com.briridor.virtuososdk.hssmanifest.impl.StreamIndex;

import java.net.URL;
import java.util.List;

public interface IHssManifest {
    long getDuration();

    long getTimescale();

    List<StreamIndex> getStreamIndices();

    URL getUrl();
}
