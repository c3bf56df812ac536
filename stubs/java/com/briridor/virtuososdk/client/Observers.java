// Stand-in for the Virtuoso download SDK's client type Observers: the callbacks an app registers
// through Virtuoso.addObserver.
package com.briridor.virtuososdk.client;

public final class Observers {
    private Observers() {
    }

    public interface IQueueObserver {
        void engineStartedDownloadingAsset(IIdentifier asset);

        void enginePerformedProgressUpdateDuringDownload(IIdentifier asset);

        void engineCompletedDownloadingAsset(IIdentifier asset);

        void engineEncounteredErrorDownloadingAsset(IIdentifier asset);

        void engineCompletedDownloadingSegment(IIdentifier asset);

        void engineUpdatedQueue();

        void engineEncounteredErrorParsingAsset(String url);
    }

    public interface IEngineObserver {
        void settingChanged(int bits);

        void backplaneSettingChanged(int bits);

        void assetDeleted(String assetId, String notes);

        void assetExpired(IIdentifier asset);

        void engineStatusChanged(int status);

        void engineDidNotStart(String reason);
    }
}
