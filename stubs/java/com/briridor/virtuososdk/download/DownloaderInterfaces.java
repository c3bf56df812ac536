// Stand-in for the Virtuoso download SDK's DownloaderInterfaces: the download engine's API, what
// it asks of its host (quotas and the next item), and what it tells its host.
package com.briridor.virtuososdk.download;

import android.os.Bundle;

import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoDownloadEngineStatus;
import com.briridor.virtuososdk.monitor.BatteryMonitor;
import com.briridor.virtuososdk.monitor.ConnectivityMonitor;

public final class DownloaderInterfaces {
    private DownloaderInterfaces() {
    }

    /** A throughput figure in megabytes per second. */
    public interface IThroughput {
        double mbs();
    }

    public interface IDownloaderCleanupObserver {
        void cleanupComplete();
    }

    public interface IDownloader extends BatteryMonitor.IBatteryObserver, ConnectivityMonitor.IOnConnectivityChangeObserver {
        IVirtuosoDownloadEngineStatus status();

        int state();

        void broadcastStatus();

        void NewItem();

        void SettingChange(int bits);

        void Pause();

        void Resume();

        void ItemRemoved(boolean forFlush);

        void FlushBegin();

        void FlushEnd();

        String authority();

        IThroughput overallThroughput();

        IThroughput currentThroughput();

        IThroughput windowedThroughput();

        void RetryOnStorageChange();

        void verifyState();

        void deletionComplete(int id);

        void registerExternalSegmentDownload(ISegmentedAsset asset, int bytes);

        void setTestSettings(Bundle settings);

        void clearTestSettings();

        void BatterySettingChanged();

        void InitiliazationComplete();

        void cleanup(IDownloaderCleanupObserver observer);

        boolean powerStatusOK();

        void setClientConfiguration(Bundle params, int proxyPort, int timeout);
    }

    /** What the engine asks of its host. */
    public interface DownloadProvider {
        /** Bytes that may still go over cellular data. */
        double getAllowedCellQuota(IDownloader downloader);

        /** Bytes that downloads may still take. */
        double getAllowedStorageQuota(IDownloader downloader);

        /** The next item to download (key download_file_data) and the progress settings; null when none. */
        Bundle getItemBundle(IDownloader downloader);

        int getMaxSegmentErrors();

        Bundle getProgressUpdateConfiguration(IDownloader downloader);

        /** Marks the downloaded assets whose time is up as expired. */
        void SetExpired();
    }

    /** What the engine tells its host. */
    public interface DownloaderObserver {
        void downloadUpdate(IDownloader downloader, int type, Bundle data);

        void saveFileState(IDownloader downloader, Bundle data, boolean notify);

        void quotaUpdate(IDownloader downloader, Bundle data);

        void segmentsComplete(IDownloader downloader, Bundle data);

        void hlsProgressUpdate(IDownloader downloader, Bundle data, boolean notify);
    }
}
