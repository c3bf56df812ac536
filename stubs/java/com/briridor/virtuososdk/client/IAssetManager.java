// Stand-in for the Virtuoso download SDK's client type IAssetManager: creates, finds, updates and
// deletes the stored assets.
package com.briridor.virtuososdk.client;

import android.database.Cursor;

import java.net.URL;
import java.util.List;

public interface IAssetManager {

    /** A set of stored assets read as a cursor over the asset table. */
    interface IAssetCursorProvider {
        Cursor getCursor();
    }

    IIdentifier get(int id);

    IIdentifier get(String uuid);

    List<IIdentifier> getByAssetId(String assetId);

    void update(IAsset asset);

    void delete(IIdentifier asset);

    IAssetCursorProvider getDownloaded();

    IQueue getQueue();

    IAssetCursorProvider getExpired();

    void createHLSSegmentedAssetAsync(ISegmentedAssetFromParserObserver observer, URL url, int maxBitrate,
            String assetId, String metadata, boolean downloadEncryptionKeys, boolean addToQueue,
            IQueue.IQueuedAssetPermissionObserver permissionObserver);
}
