// Stand-in for the Virtuoso download SDK's concurrency helper INamedRunnable: a task with a name and the asset it works on.
package com.briridor.virtuososdk.internal.interfaces.concurrent;

public interface INamedRunnable extends Runnable {
    String Name();

    AssetDescriptor AssetDescriptor();

    /** The runnable doing the work. */
    Object Runnable();

    final class AssetDescriptor {
        public final int Asset_Id;
        public final int Parent_Id;

        public AssetDescriptor(int assetId, int parentId) {
            Asset_Id = assetId;
            Parent_Id = parentId;
        }

        @Override
        public String toString() {
            return "[asset " + Asset_Id + ", parent " + Parent_Id + "]";
        }
    }
}
