package com.briridor.virtuososdk.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import com.briridor.virtuososdk.database.impl.provider.BackplaneSettings;
import com.briridor.virtuososdk.interfaces.toolkit.Assets;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCDependancyExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.OrderedBlockingDeque;
import com.briridor.virtuososdk.monitor.BatteryMonitor;
import com.briridor.virtuososdk.monitor.CpuMonitor;
import com.briridor.virtuososdk.monitor.ExternalStorageInfo;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public final class DownloaderImpl implements DownloaderInterfaces.IDownloader, CpuMonitor.ICpUObserver,
        RejectedExecutionHandler
{
    VirtuosoEngineStatus engineStatus = null;
    private Bundle config = new Bundle();

    private final AtomicReference<DownloadThread> downloadThread = new AtomicReference<>(null);

    int activeDownloads = 0;
    private BackplaneSettings backplaneSettings;
    private BatteryMonitor batteryMonitor;
    private CpuMonitor cpuMonitor;

    static class RetryState
    {
        long bytesRead = 0;
        int count = 0;
        boolean active = false;

        private RetryState() {}
    }

    /**
     * Per-download quota, storage and throughput figures shared with the download thread.
     */
    public static final class DownloadState
    {
        Context context;
        String assetId;
        boolean blocked = false;
        int maxSegmentErrors = 0;
        double allowedStorage = 0;
        double allowedCellQuota = 0;
        double currentStorage = 0;
        double cellUsed = 0;
        double currentCell = 0;
        double cellRate = 0;
        int segmentCount = 0;
        long startTime;
        long lastUpdateTime = 0;
        ThroughputMeter cellThroughput = new ThroughputMeter();
        ThroughputMeter longSpeedTracker = new ThroughputMeter();
        ThroughputMeter downloadThroughput = new ThroughputMeter(15 * 1000);
        Assets assets;
        DownloaderInterfaces.DownloaderObserver observer;
        AssetHolder progressTracker;

        protected DownloadState() {}
    }

    OrderedBlockingDeque<DownloadProgressRunnable> downloadQueue;
    CnCReentrantLock lock;
    CnCReentrantLock.AwaitableCondition condition;

    static class DownloadThread extends Thread
    {
        private DownloaderImpl owner;
        private final DownloadState state;
        private final DownloadStop stop;
        private final Bundle extras2;
        private AtomicInteger counter = new AtomicInteger();
        private AtomicBoolean cancelled = new AtomicBoolean(false);
        private Integer lastKillCode = null;
        private long lastCheckTime = 0;
        private boolean lowSegmentCount = false;

        private IEngVAsset asset;

        @SuppressLint("NewApi")
        private int downloadToFile(final InputStream istream, final Object file, final File ostream, double percentSize, int connectionType, boolean isSeg, AtomicBoolean abortFlag) throws Exception
        {
            FileOutputStream fileOutput = null;
            boolean isAsset = !isSeg;
            IEngVirtuosoFileSegment segmentAsset = isSeg ? (IEngVirtuosoFileSegment)file : null;
            IEngVFile asset = isAsset ? (IEngVFile)this.asset : null;
            try {
                // Opening in append mode resumes a partial file, and totalDataRead starts from its
                // current length. One retry is made after 100 ms. A cancel during that wait
                // returns 519, and a second failure returns 8.
                fileOutput = new FileOutputStream(ostream, true);
            } catch (FileNotFoundException e2) {
                CnCLogger.Log.w("wait and retry - file not found: " + ostream.getName());
                try {
                    sleep(100);
                    if ((cancelled.get() || abortFlag.get())){
                        return 519;
                    }
                    fileOutput = new FileOutputStream(ostream, true);

                } catch (Exception e3) {
                    CnCLogger.Log.e("file not found: " + ostream.getName() + " " + e3.getMessage());
                    return 8;
                }
            }

            boolean segmentKeyCont = false;
            if (isSeg && segmentAsset.isEncryptionSegment()) {
                if (ostream.getPath().endsWith(".key")) {
                    segmentKeyCont = true;
                }
            }
            // Encryption key bytes are collected here and written encrypted once complete
            byte[] encryptionData = new byte[0];
            int encryptionCount = -1;
            long totalDataRead = ostream.length();
            double checkPercent = .01;

            // Key files are buffered in memory up to the expected key length and written once,
            // encrypted, when that length is reached. encryptionCount of -1 means no key is being
            // collected.
            if (segmentKeyCont) {
                encryptionData = new byte[(int) percentSize];
                encryptionCount = 0;
                if( totalDataRead > 0 ) {
                    CnCLogger.Log.w("encryption key file starting with non-zero bytes file");
                    totalDataRead = 0;
                }
            }
            if (isSeg) {
                IEngVSegmentedFile seg = (IEngVSegmentedFile)this.asset;
                // Progress is checked every 1% of the expected size, or every 25% unless this is
                // segmented type 8 with fewer segments than maxWorkerThreadsDefault.
                if( seg.segmentedFileType() != 8 || seg.getTotalSegments() >= state.progressTracker.maxWorkerThreadsDefault) {
                    checkPercent = .25;
                }
            }
            // For example, 10,000,000 expected bytes at 1% gives steps of 100,000 bytes,
            // multiplied by minimumUpdateIntervalPercent for minDelay.
            long percentDelay = (long) (checkPercent * percentSize);
            long minDelay = percentDelay * state.progressTracker.minimumUpdateIntervalPercent;
            int reportInterval = (int) (checkPercent * percentSize);
            int bytesRead = 0;
            int bytesSinceLastReport = 0;
            int bytesForMaxSpeedReport = 0;
            int bytesForStopCheck = 0;
            long bpeak = -1;
            // segments report progress in steps of at least 128 KiB
            if( isSeg ) {
                // A segment smaller than 128 KiB reports once, at its full size.
                if( minDelay < 131072 ) {
                    if( percentSize < 131072 ) minDelay = (long)percentSize;
                    else minDelay = 131072;
                }
                reportInterval = 131072;
            }
            // Stop requests are polled every 192 KiB, or every half of the expected size when that
            // is smaller. For example, 100,000 expected bytes polls every 50,000.
            int checkStopInterval = (percentSize < 196608) ? (int)(0.5 * percentSize): 196608;
            // On cellular, quota is reported at least every 128 KiB.
            if( connectionType == 0 && reportInterval > 131072 ) reportInterval = 131072;
            if (isAsset) {
                this.asset.setCurrentSize((double) totalDataRead);
            } else {
                segmentAsset.setCurrentSize((double) totalDataRead);
            }
            boolean endOfStream;
            endOfStream = false;
            try {
                while (!endOfStream && !abortFlag.get()) {
                    // A cancel resets the stop and returns the code stored by the killer.
                    if (cancelled.get()){
                        stop.reset();
                        return lastKillCode;
                    }
                    int bufferSize = segmentKeyCont ? 4096: DownloadSpec.Instance().getBufferSize();
                    // The read is sized to the bytes still expected. With a 65536 buffer, 100000
                    // expected and 80000 already on disk, it reads 20000. Once nothing or less
                    // than nothing remains, it falls back to a full buffer.
                    int readSize = (int)Math.min((double)bufferSize, Math.max(0, percentSize - totalDataRead));
                    if( readSize <= 0 ) readSize = bufferSize;
                    if (connectionType == 0) {
                        // A cellular download disabled through the extras aborts with 1. A
                        // disabled Wi-Fi download is passed to attemptDownload with 7.
                        if( !extras2.getBoolean("enable_download_cell", true)) {
                            return 1;
                        }
                        // When the full read can't be reserved on cellular, the remaining
                        // allowance is reserved instead and the read shrinks to fit. Key files
                        // must be read whole, so they never take a partial allowance and abort
                        // with 1.
                        if (!owner.reserveCellular(readSize)){
                            int newAllowed = (int) owner.availableCellular();
                            if (newAllowed > 0 && !segmentKeyCont) {
                                if (owner.reserveCellular(newAllowed)) {
                                    if (newAllowed < readSize) readSize = newAllowed;
                                } else {
                                    newAllowed = 0;
                                }
                            } else {
                                newAllowed = 0;
                            }
                            if (newAllowed <= 0) {
                                String tagStr = "c[ " + this.state.assetId + "] ";
                                String msg = tagStr + String.format(Locale.US,
                                        "Aborting blocked cell  Allowed Cell: %1$,.2f Current Usage: %2$,.2f", state.allowedCellQuota, (state.currentCell)) + " next expected:" + readSize;
                                CnCLogger.Log.i(msg);
                                return 1;
                            }
                        }
                    } else if (connectionType == 1) {
                        if( !extras2.getBoolean("enable_download_wifi", true)) {
                            return attemptDownload(7);
                        }
                    }
                    // The failed reservation is released first, then the read is cut to the
                    // storage still available. Any excess cellular reservation is handed back, and
                    // storageOkay is called again to reserve only the smaller amount.
                    if (!owner.storageOkay(readSize)){
                        owner.releaseStorage(readSize);
                        CnCLogger.Log.d("Storage reported not okay - {\"storage_data\":{\"allowed_storage\" : " + String.format(Locale.US, "%1$,.2f", state.allowedStorage) + ", \"allowed_cell\" : " +String.format(Locale.US, "%1$,.2f", state.allowedCellQuota) + ", \"current_storage\" : " +String.format(Locale.US, "%1$,.2f", state.currentStorage) + ", \"current_cell\" : " +String.format(Locale.US, "%1$,.2f", state.currentCell) + "}, \"storage_increase_calc_data\" : { \"buffer_size\" : " + bufferSize + ", \"expected_size\" : " + String.format(Locale.US, "%1$,.2f", percentSize) + ", \"total_bytes\" : " + totalDataRead + ", \"next_expected_storage\" : " + readSize + " }" + " }");
                        double allowedStorage = owner.availableStorage();
                        int newAllowed = (int)allowedStorage;
                        if (newAllowed > 0 && !segmentKeyCont) {
                            if (newAllowed < readSize) {
                                owner.releaseCellular(readSize - newAllowed);
                            } else {
                                newAllowed = readSize;
                            }
                            owner.storageOkay(newAllowed);
                            readSize = newAllowed;
                        } else {
                            owner.releaseCellular(readSize);
                            if(isAsset) {
                                this.asset.setCurrentSize((double) totalDataRead);
                            } else {
                                segmentAsset.setCurrentSize((double) totalDataRead);
                            }
                            return 5;
                        }
                    }
                    // Key reads always use the full 4096-byte buffer, ignoring any shrink above.
                    if( segmentKeyCont ) readSize = bufferSize;
                    // A zero-sized read after shrinking is replaced by a full buffer, and storage
                    // and cellular are reserved for it again.
                    if (readSize == 0) {
                        readSize = DownloadSpec.Instance().getBufferSize();
                        owner.storageOkay(readSize);
                        owner.reserveCellular(readSize);
                    }
                    long throughput = (long) state.cellThroughput.mbs();
                    long checkSpeed = (long)((double)bpeak * 0.66);
                    // A drop below 66% of the peak rate seen in this call aborts with 516, after
                    // handing back the storage reserved for this read. For example, a peak of 1000
                    // gives a floor of 660, so a current rate of 600 stops the download.
                    if( bpeak > 0 && checkSpeed > throughput ) {
                        CnCLogger.Log.v("throughput dropped max = " + bpeak + " check = " + checkSpeed + " current = " + throughput);
                        owner.releaseStorage(readSize);
                        return 516;
                    }
                    byte[] buffer = new byte[readSize];
                    bytesRead = istream.read(buffer);
                    if (bytesRead > 0) {
                        bytesForMaxSpeedReport += bytesRead;
                        bytesSinceLastReport += bytesRead;
                        bytesForStopCheck += bytesRead;
                        // We read some data
                        totalDataRead += (long) bytesRead;

                        if (segmentKeyCont) {
                            if (encryptionCount >= 0) {
                                int floatFormat = encryptionCount + bytesRead;
                                int keySize = (int) percentSize;
                                // More key bytes than expected grows the buffer to hold them
                                // instead of dropping them.
                                if (floatFormat > keySize) {
                                    CnCLogger.Log.w("encryption key bytes > expected size");
                                    byte[] newBuffer = new byte[floatFormat];
                                    System.arraycopy(encryptionData, 0, newBuffer, 0, encryptionCount);
                                    encryptionData = newBuffer;
                                }
                                System.arraycopy(buffer, 0, encryptionData, encryptionCount, bytesRead);
                                encryptionCount = floatFormat;
                                // After the key is written, encryptionCount goes back to -1, which
                                // ends collection for this call.
                                if (encryptionCount >= keySize) {
                                    byte[] encryptedData = Crypto.encrypt(Crypto.loadParams(CommonUtil.getApplicationContext(), this.state.assetId), encryptionData);
                                    fileOutput.write(encryptedData);
                                    encryptionCount = -1;
                                }
                            }
                        } else {
                            fileOutput.write(buffer, 0, bytesRead);
                        }
                        // Reservations are made for readSize before reading, so the unread part is
                        // returned once the real count is known. For example, reserving 65536 and
                        // reading 40000 hands back 25536 to both cellular and storage.
                        int diff = readSize - bytesRead;
                        if (connectionType == 0) {
                            owner.addCellularUsage(bytesRead);
                            owner.releaseCellular(diff);
                        }
                        owner.updateStorageUsage(bytesRead);
                        if (bytesRead != readSize) {
                            owner.releaseStorage(diff);
                        }

                        state.downloadThroughput.addBytes(bytesRead);
                        state.cellThroughput.addBytes(bytesRead);
                        state.longSpeedTracker.addBytes((long) bytesRead);
                        long speed = (long)(state.cellThroughput.mbs());
                        // Casting a non-finite rate to long yields Long.MAX_VALUE, and this guard
                        // keeps such a value from becoming the peak.
                        if( speed < Long.MAX_VALUE && bpeak < speed ) bpeak = speed;
                        if (bytesSinceLastReport >= reportInterval) {
                            if( connectionType == 0) {
                                reportCellQuota(bytesSinceLastReport, false);
                            }
                            bytesSinceLastReport = 0;
                        }

                        if (bytesForMaxSpeedReport >= minDelay) {

                            if (isAsset) {
                                if (totalDataRead >= (long) percentSize) {
                                    this.asset.setCurrentSize(totalDataRead);
                                } else {
                                    updateCurrentSize((double) totalDataRead);
                                }
                            } else {
                                segmentAsset.setCurrentSize((double) totalDataRead);
                                if( !cancelled.get() )notifySegmentChanged((IEngVSegmentedFile)this.asset, segmentAsset);
                            }
                            bytesForMaxSpeedReport = 0;
                        }
                        else if (state.progressTracker.minimumUpdateInterval < Long.MAX_VALUE && System.currentTimeMillis() - lastCheckTime >= state.progressTracker.minimumUpdateInterval) {
                            if (isAsset) {
                                updateCurrentSize((double) totalDataRead);
                            } else {
                                segmentAsset.setCurrentSize((double) totalDataRead);
                                if( !cancelled.get() )notifySegmentChanged((IEngVSegmentedFile)this.asset, segmentAsset);
                            }
                        }
                        if (bytesForStopCheck >= checkStopInterval) {
                            if( stop.isSet() ) {
                                int attemps = stop.attempts;
                                int failures = stop.failures;
                                CnCLogger.Log.i("downloadItem(): Download being stopped: " + attemps + " reason: " + failures);
                                // Only whole-asset downloads clear the stop. Segments return with
                                // it still set.
                                if (!isSeg) {
                                    stop.reset();
                                }
                                return mapStatus(attemps, failures);
                            }
                            bytesForStopCheck = 0;
                        }

                        // The 1 ms sleep is skipped when lowSegmentCount is set.
                        if( isSeg && !lowSegmentCount ) {
                            try {
                                // This forces a switch of thread so cancels can occur.
                                Thread.sleep(1);
                            } catch (InterruptedException e) {
                                // ignored
                            }
                        }

                    } else {
                        owner.releaseStorage(readSize);
                        owner.releaseCellular(readSize);
                        // InputStream.read returns -1 only at end of stream. A zero-byte read from
                        // a non-empty buffer is treated as corrupt and returns 8.
                        if (bytesRead < 0) {
                            CnCLogger.Log.i("c[ " + this.state.assetId + "] reached EOF");
                            // End of file reached
                            endOfStream = true;
                        } else {
                            CnCLogger.Log.e("File corrupt: End of stream not found");
                            return 8;
                        }
                    }
                }
            } catch (IOException e1) {
                // A write failure with under 8192 bytes free is reported as 5 rather than
                // rethrown. If the storage check itself fails, the original IOException
                // propagates.
                try {
                    ExternalStorageInfo storageInfo = ExternalStorageInfo.getInstance();
                    storageInfo.update();
                    double dfree = storageInfo.getBytesFree();
                    if (dfree < 8192) {
                        return 5;
                    }
                } catch (Exception e2) {
                    // ignored, the original error is rethrown
                }
                throw e1;
            } finally {
                // This runs on every exit, including early returns, so cellular bytes read since
                // the last report are always counted.
                if (bytesSinceLastReport > 0 && connectionType == 0) {
                    reportCellQuota(bytesSinceLastReport, false);
                }
                try {
                    CnCLogger.Log.v("c[ " + this.state.assetId + "] DownloadThread: closing istream");
                    if (istream != null) {
                        istream.close();
                    }
                } catch (SocketException ex) {
                    // ignored
                } catch (IOException e4) {
                    CnCLogger.Log.e("c[ " + this.state.assetId + "] Caught IOException while closing istream: ", e4);
                }
                try {
                    CnCLogger.Log.v("c[ " + this.state.assetId + "] downloadFile(): closing ostream");
                    fileOutput.close();
                } catch (IOException e5) {
                    CnCLogger.Log.e("c[ " + this.state.assetId + "] Caught IOException while closing ostream: ", e5);
                }
            }
            int result = 0;
            // The size is taken from the file after it is closed, so it includes bytes from
            // earlier attempts, because the file is opened for append.
            totalDataRead = ostream.length();
            if (isAsset) {
                asset.setCurrentSize((double) totalDataRead);
                // Without a known content length, the asset adopts the downloaded size as both
                // expected and content length. Pending is cleared only when expected and current
                // sizes match.
                if (!abortFlag.get() && asset.getContentLength() <= 0) {
                    asset.setExpectedSize((double) totalDataRead);
                    asset.setContentLength((double) totalDataRead);
                }
                if (!abortFlag.get() && CommonUtil.DoubleCompare.equals(asset.getExpectedSize(), asset.getCurrentSize())) {
                    asset.setPending(false);
                }
            } else {
                segmentAsset.setCurrentSize((double) totalDataRead);
                // Key files always take their on-disk size as expected and content length, whether
                // or not the download was aborted.
                if (segmentKeyCont || !abortFlag.get() && segmentAsset.getContentLength() <= 0) {
                    segmentAsset.setExpectedSize((double) totalDataRead);
                    segmentAsset.setContentLength((double) totalDataRead);
                }
            }
            // An abort still records the final size above, and then returns 519.
            if( abortFlag.get()) result = 519;
            return result;
        }

        /**
         * Every hostname check is delegated to the platform default verifier, captured once when
         * the class loads.
         */
        static class AcceptAllHostnameVerifier implements HostnameVerifier {
            private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

            private AcceptAllHostnameVerifier() {}

            @Override
            public boolean verify(String s, SSLSession sslSession) {
                return PLATFORM_VERIFIER.verify(s, sslSession);
            }
        }
    }

    static class DependantTaskRunner implements Runnable
    {
        DependantTaskRunner(Runnable task, ThreadPoolExecutor ex, CnCReentrantLock lockObj){
            this.task = task;
            this.executor = ex;
            this.lock = lockObj;
        }

        private final Runnable task;
        private final ThreadPoolExecutor executor;
        private final CnCReentrantLock lock;
        @Override
        public void run() {
            // Only dependency-wrapped tasks are handled, and anything else is dropped. The wrapped
            // runnable must be a DownloadProgressRunnable, or the cast throws. It is marked ready
            // and submitted while holding the lock.
            if(task instanceof CnCDependancyExecutor.DependantTask) {
                try {
                    lock.lock();
                    DownloadProgressRunnable r = (DownloadProgressRunnable)((CnCDependancyExecutor.DependantTask) task).Runnable();
                    r.setReady(true);
                    executor.submit(r);
                } finally {
                    lock.unlock();
                }
            }
        }
    }

    /**
     * A dependency is complete once it depends on none of the entries in the list. The list is
     * held by reference, so the result changes as that list changes.
     */
    static class DependencyPredicate implements CnCReentrantLock.Predicate{

        private List<Dependency> dependencies;

        @Override
        public boolean complete(Object d) {
            return checkDependencies((Dependency)d);
        }

        public DependencyPredicate(List<Dependency> deps) {
            dependencies = deps;
        }
        public boolean checkDependencies(Dependency dep) {
            // Entries that need no dependencies always pass.
            if( dep.needsDependencies()) {
                for (Dependency dependency : dependencies) {
                    if (dep.dependsOn(dependency)) {
                        CnCLogger.Log.dev("Dependancy : "+ dependency +" not yet complete for " + dep);
                        return false;
                    }
                }
                CnCLogger.Log.dev("Dependancies for " + dep + "completed ");
                return true;
            }
            return true;
        }
    }
}
