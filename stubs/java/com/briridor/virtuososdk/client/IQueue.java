// Stand-in for the Virtuoso download SDK's client type IQueue: the download queue.
package com.briridor.virtuososdk.client;

public interface IQueue extends IAssetManager.IAssetCursorProvider {

    /** Told whether an asset made it into the queue, and whether the backplane permits it. */
    interface IQueuedAssetPermissionObserver {
        void onQueuedWithAssetPermission(boolean queued, boolean permitted, IAsset asset, int error);
    }

    int size();
}
