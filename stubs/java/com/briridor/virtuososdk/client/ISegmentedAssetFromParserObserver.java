// Stand-in for the Virtuoso download SDK's client type ISegmentedAssetFromParserObserver: follows
// the creation of an asset from its manifest.
package com.briridor.virtuososdk.client;

public interface ISegmentedAssetFromParserObserver {
    /** Returns the URL to download the segment from. */
    String didParseSegment(ISegment segment);

    void willAddToQueue(ISegmentedAsset asset);

    void complete(ISegmentedAsset asset, int error, boolean addedToQueue);
}
