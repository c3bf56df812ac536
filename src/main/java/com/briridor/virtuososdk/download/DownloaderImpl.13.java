package com.briridor.virtuososdk.download;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import com.briridor.virtuososdk.database.impl.provider.RegistryInstance;
import com.briridor.virtuososdk.database.impl.provider.Settings;
import com.briridor.virtuososdk.interfaces.toolkit.Assets;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCDependancyExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadFactory;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.INamedRunnable;
import com.briridor.virtuososdk.internal.interfaces.concurrent.OrderedBlockingDeque;
import com.briridor.virtuososdk.internal.interfaces.concurrent.RunnableHook;
import com.briridor.virtuososdk.monitor.CpuMonitor;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;

public final class DownloaderImpl implements DownloaderInterfaces.IDownloader, CpuMonitor.ICpUObserver, RejectedExecutionHandler {

    // these are used to support the downloader messages
    static final private int MESSAGE = 1;
    static final private int CHECK_PERMISSIONS = 2;
    static final private int RECOVER_DOWNLOADER = 3;

    // download message types
    static final private int REFRESH_SEGMENTED_ASSET_STATISTICS = 7;
    static final private int COMPLETE_SEGMENTED_ASSET_UPDATE = 8;
    static final private int SEGMENTED_ASSET_SYNC = 9;
    static final private int DOWNLOAD_UPDATE_MESSAGE = 10;
    static final private int DOWNLOAD_COMPLETE_NEW_ASSET = 20;
    static final private int CHECK_NEW_SEGMENTED_ASSET = 30;

    ExecutorService rejectExecutor = Executors.newSingleThreadExecutor(new CnCThreadFactory("rej", Thread.NORM_PRIORITY));

    //the engine level status
    VirtuosoEngineStatus engineStatus = null;

    /**
     * Per-download state shared by the progress messages. Blocked makes most messages return
     * without doing work.
     */
    public static final class DownloadState
    {
        boolean                            blocked = false;
        int                                maxSegmentErrors = 0;
        double                             allowedStorage = 0;
        double                             allowedCellQuota = 0;
        double                             currentStorage = 0;
        double                             cellUsed = 0;
        double                             currentCell = 0;
        double                             cellRate = 0;
        int                                segmentCount = 0;
        long                               lastUpdateTime = 0;
        DownloaderInterfaces.DownloaderObserver observer;
        Context context;
        ThroughputMeter                    downloadThroughput;
        ThroughputMeter                    cellThroughput;
        ThroughputMeter                    longSpeedTracker;
        Assets assets;
        AssetHolder                        progressTracker;
        long                               startTime;
        String	                           assetId;

        protected DownloadState()
        {
            cellThroughput = new ThroughputMeter();
            longSpeedTracker = new ThroughputMeter();
            downloadThroughput = new ThroughputMeter(15000L);
        }
    }

    private final AtomicReference<DownloadThread> downloadThread = new AtomicReference<>(null);
    private boolean                               paused = false;
    int                                           status = 0;
    List<Dependency>                              dependencies = new ArrayList<>();
    DownloadStop                                  downloadStop = new DownloadStop();
    RetryState                                    retryState = new RetryState();
    private DownloadState                         downloadState;
    private DownloaderInterfaces.DownloadProvider downloadProvider;
    private RegistryInstance                      registry;
    private Settings                              settings;
    private CpuMonitor                            cpuMonitor;
    OrderedBlockingDeque<DownloadProgressRunnable> progressQueue;
    CnCThreadPoolExecutor                         progressExecutor;
    ExecutionHook                                 executionHook;

    /**
     * Download tuning derived from a bandwidth limit clamped to 1..100, plus progress update
     * intervals and a worker limit.
     */
    static class AssetHolder
    {
        private int               throttleFactor = 1;
        private int               threadPriority = Thread.MAX_PRIORITY;
        private int               threadSleep = 1;
        private int               bufferSize = 100 * 1024;
        private int               bufferSizeLimit = 64 * 1024;
        private long              minimumUpdateInterval = 3000;
        private int               minimumUpdateIntervalPercent = 1;
        private int               maxWorkerThreadsDefault = 10;
        private int               maxWorkerThreads = 5;
        private int               minWorkerThreads = 2;
        private int               workerLimit = 0;

        AssetHolder(int bandwidthLimit)
        {
            setThrottleFactor(bandwidthLimit);
        }

        @Override
        public String toString() {
            return "mThrottleDownloadFactor: " + throttleFactor +
                    " mThreadPriority: " + threadPriority +
                    " mThreadSleep: " + threadSleep +
                    " mDownloadBufferSize: " + bufferSize +
                    " mMinimumUpdateInterval: " + minimumUpdateInterval +
                    " mMinimumUpdateIntervalPercent: " + minimumUpdateIntervalPercent +
                    " mMaxWorkerThreads: " + maxWorkerThreads +
                    " mMinWorkerThreads: " + minWorkerThreads;
        }

        /**
         * Synchronized so that the derived worker, priority, buffer and sleep values are set
         * together for one limit.
         */
        synchronized void setThrottleFactor(int bandwidthLimit)
        {
            // The limit is clamped to 1..100 before use, so the divisions below never divide by
            // zero.
            if (bandwidthLimit <= 0)
            {
                bandwidthLimit = 1;
            }
            if (bandwidthLimit > 100)
            {
                bandwidthLimit = 100;
            }
            throttleFactor = bandwidthLimit;
            int sleepFactor = Math.max(1, bandwidthLimit / 10);

            // Worker counts grow with the limit because the negative product is subtracted. At 1
            // the maximum is 5 - 0 = 5 and the minimum is 2 - 0 = 2. At 100 the maximum is 5 -
            // (-5) = 10 and the minimum is 2 - (-2) = 4.
            maxWorkerThreads = Math.max(1, 5 - (int)(-throttleFactor * 0.05F));
            minWorkerThreads = Math.max(1, 2 - (int)(-throttleFactor * 0.02F));
            // At 100 this computes 1 + (int)(1 * -1.1) = 0, which the check below raises back to
            // Thread.MIN_PRIORITY.
            threadPriority = Thread.MIN_PRIORITY + (int)((double)Thread.MIN_PRIORITY*((double)(-bandwidthLimit - 10)*0.01));
            if (threadPriority < Thread.MIN_PRIORITY)
            {
                threadPriority = Thread.MIN_PRIORITY;
            }

            // Larger limits give smaller buffers. At 1 the value is 102400 + 1024, capped to
            // 102400. At 100 it is 1024 + 1024 = 2048.
            bufferSize = Math.min(((1024*100) / bandwidthLimit) + 1024, 1024*100);
            // Limit to 64 kb
            bufferSizeLimit = Math.min(((1024*100) / bandwidthLimit) + 1024, 1024*64);
            // Sleep grows faster than linearly with the limit. At 5 it is 1 * 5 = 5, at 50 it is 5
            // * 50 = 250, and at 100 it is 10 * 100 = 1000.
            threadSleep = (sleepFactor * bandwidthLimit);
            CnCLogger.Log.v(AssetHolder.class.getName(), "Setting Throttle Factor: " + toString());
        }

        /**
         * The single-value setters below keep the other value as it was.
         */
        void setUpdateInterval(long interval, int percentage)
        {
            minimumUpdateInterval = interval;
            minimumUpdateIntervalPercent = percentage;
        }

        /**
         * A limit of 0 or less turns off per-batch segment reports in syncSegments.
         */
        void setWorkerLimit(int limit) { workerLimit = limit; }

        void setMinimumUpdateIntervalMs(long interval)
        {
            setUpdateInterval(interval, minimumUpdateIntervalPercent);
        }

        void setMinimumUpdatePercent(int percentage)
        {
            setUpdateInterval(minimumUpdateInterval, percentage);
        }

        int getThreadPriority() { return threadPriority; }

        int getWorkerLimit() { return workerLimit; }
    }

    /**
     * Pairs a downloader with the thread to recover, for the recover message.
     */
    static class DownloadContext {
        public DownloaderImpl downloader;
        public DownloadThread thread;

        private DownloadContext() {}
    }

    static class RetryState {
        /**
         * Retry state is read by the permission check. It only reschedules a download while active
         * is true.
         */
        boolean active = false;
        long timestamp = 0L;
        int count = 0;

        private RetryState() {}
    }

    /**
     * Runs permission checks, queued state messages and recovery on the given looper.
     */
    static class DownloadHandler extends Handler {
        private boolean stopping = false;
        public DownloadHandler(Looper looper)
        {
            super(looper);
        }
        public void stop() {
            stopping = true;
        }
        public boolean isStopped() { return stopping; }
        @Override
        public void handleMessage(Message msg) {
            // Once stop has been called, every later message is dropped.
            if (stopping) return;
            switch (msg.what) {
                case CHECK_PERMISSIONS:
                    DownloaderImpl downloader = (DownloaderImpl) msg.obj;
                    if (downloader == null) {
                        CnCLogger.Log.e("Found NULL DownlaoderImpl handling message in iHandler");
                    } else {
                        // Exceptions are caught and logged so that one failing message does not
                        // end handling on this looper.
                        try {
                            // Permission is only rechecked while a retry is active and no stop is
                            // set. A denied permission stops the download and no retry is
                            // scheduled.
                            if (downloader.retryState.active && !downloader.downloadStop.isSet()) {
                                int permission = downloader.checkPermissions();
                                CnCLogger.Log.d("Permission is: [" + permission + "] - " + DownloadPermission.describe(permission));
                                boolean blocked = false;
                                if (permission != DownloadPermission.DOWNLOAD_ALLOWED) {
                                    CnCLogger.Log.i("Downloads not permitted: " + permission);
                                    blocked = true;
                                    // The stop records the permission code in attempts, with a
                                    // single failure.
                                    downloader.downloadStop.attempts = permission;
                                    downloader.downloadStop.failures = 1;
                                    downloader.downloadStop.stop(true);
                                }
                                if (downloader.retryState.active && !blocked) {
                                    downloader.scheduleDelayedDownload(downloader);
                                }
                            }
                        } catch (Exception e) {
                            CnCLogger.Log.e("Exception in check permissions at top level", e);
                        }
                    }
                    break;
                case MESSAGE:
                    DownloaderImpl downloader1 = (DownloaderImpl) msg.obj;
                    if (downloader1 == null) {
                        CnCLogger.Log.e("Found NULL DownloaderImpl handling message in iMessageHandler");
                    } else {
                        try {
                            downloader1.handleNextMessage();
                        } catch (Exception e) {
                            CnCLogger.Log.e("Exception in state messages at top level", e);
                        }
                    }
                    break;
                case RECOVER_DOWNLOADER:
                    DownloadContext context = (DownloadContext)msg.obj;
                    if (context == null) {
                        CnCLogger.Log.e("Found NULL payload handling message in iHandler");
                    }
                    if (context.downloader == null) {
                        CnCLogger.Log.e("Found NULL DownloaderImpl handling message in iHandler");
                    } else {
                        try {
                            context.downloader.recoverDownloader(context.thread);
                        } catch (Exception e) {
                            CnCLogger.Log.e("Exception while trying to recover downloader from unknown state");
                        }
                    }
                    break;
                default:
                    CnCLogger.Log.e("c[] Wrong message "+msg.what);
                    break;
            }
        }
    }

    static class DependantTaskRunner implements Runnable {
        private final Runnable task;
        private final ThreadPoolExecutor executor;
        private final CnCReentrantLock lock;

        DependantTaskRunner(Runnable task, ThreadPoolExecutor executor, CnCReentrantLock lock) {
            this.task = task;
            this.executor = executor;
            this.lock = lock;
        }

        @Override
        public void run() {
            // Tasks that are not dependant tasks are ignored.
            if (task instanceof CnCDependancyExecutor.DependantTask) {
                try {
                    lock.lock();

                    // The wrapped runnable must be a DownloadProgressRunnable, or the cast throws.
                    // It is marked ready and submitted while the lock is held.
                    DownloadProgressRunnable runnable = (DownloadProgressRunnable) ((CnCDependancyExecutor.DependantTask) task).Runnable();
                    runnable.setReady(true);
                    executor.submit(runnable);
                } finally {
                    lock.unlock();
                }
            }
        }
    }

    static class DependencyPredicate implements CnCReentrantLock.Predicate {
        /**
         * The list passed in is held, not copied, so later changes to it are seen by the
         * predicate.
         */
        private List<Dependency> dependencies;
        @Override
        public boolean complete(Object item) {
            return checkDependencies((Dependency) item);
        }
        public DependencyPredicate(List<Dependency> dependencies) {
            this.dependencies = dependencies;
        }
        /**
         * Returns true when the dependency needs nothing, or when no entry in the list blocks it.
         * The first blocking entry ends the scan.
         */
        public boolean checkDependencies(Dependency dependency) {
            boolean okToRun = true;
            if (dependency.needsDependencies()) {
                // check all dependancies
                for (Dependency d : dependencies) {

                    if (dependency.dependsOn(d)) {
                        okToRun = false;

                        CnCLogger.Log.dev("Dependancy : " + d + " not yet complete for " + dependency);
                        break;
                    }
                }
                if (okToRun) {
                    CnCLogger.Log.dev("Dependancies for " + dependency + "completed ");
                }
            }
            return okToRun;
        }
    }

    /**
     * A dependency-aware task that runs one download message for one asset and keeps its result.
     */
    static class DownloadProgressRunnable extends CnCDependancyExecutor.DependantRunnable implements RunnableHook.Hookable {
        private RunnableHook hook;
        private boolean ready = false;
        private final INamedRunnable.AssetDescriptor assetDescriptor;
        private final String name;
        final int priority;
        final DownloadMessage state;
        private final DownloadState downloadState;
        Result result;

        @Override
        public Object Runnable() {
            return getSelf();
        }

        public DownloadProgressRunnable(Message message, INamedRunnable.AssetDescriptor descriptor, CnCDependancyExecutor.ITaskExecutionCompleteHandler listener) {
            // message.obj must be a DownloadMessage. The message type serves as both the run
            // priority and the dependency priority, and the dependency is keyed by asset id.
            super(message.what, listener, new Dependency(descriptor.Asset_Id, message.what), ((DownloadMessage)message.obj).initialMessages());
            assetDescriptor = descriptor;
            // The name joins asset id, parent id, message type and type name, for logging.
            name = "update_"+descriptor.Asset_Id + "_" + descriptor.Parent_Id + "_" + message.what + "_" + DownloaderImpl.messageTypeName(message.what);
            CnCLogger.Log.dev("Created  : DownloadMessage: " + Name() + "with _id " + TaskIdentifier());
            priority = message.what;
            state = (DownloadMessage)message.obj;
            downloadState = state.downloader.downloadState;
        }

        public <T> Result<T> getResult() {
            return result;
        }

        public void setReady(boolean b) {
            ready = b;
        }
        public boolean isReady() { return ready; }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("{");
            sb.append(" super={ ").append(super.toString()).append(" }").
               append(",\r\n").
               append("DownloadProgressRunnable={").
               append(", name='").append(name).append('\'').
               append(", assetDescriptor=").append(assetDescriptor).
               append('}');
            sb.append('}');
            return sb.toString();
        }

        @Override
        public void setRunnableHook(RunnableHook hook) {
            this.hook = hook;
        }

        @Override
        public String Name() {
            return name;
        }

        @Override
        public INamedRunnable.AssetDescriptor AssetDescriptor() {
            return assetDescriptor;
        }

        @Override
        public void run() {
            // dispatch based on type of message
            try {
                if (hook != null) {
                    hook.onStartRun(this, Thread.currentThread());
                }
                CnCLogger.Log.dev("DownloadMessage: " + Name());
                // While blocked, only the new-asset check and completion messages still run. Every
                // other message ends with a -1 result and does no work.
                if (downloadState.blocked && priority != DOWNLOAD_COMPLETE_NEW_ASSET && priority != CHECK_NEW_SEGMENTED_ASSET) {
                    CnCLogger.Log.dev("DownloadMessage: " + Name() + " not running because of flush :" + downloadState.blocked + " and Message: " + DownloaderImpl.messageTypeName((priority)));
                    result = new Result((Dependency) TaskIdentifier(), -1);
                } else {
                    CnCLogger.Log.dev("DownloadMessage: " + Name() + " Starting " + DownloaderImpl.messageTypeName((priority)));
                    switch (priority) {

                        case CHECK_NEW_SEGMENTED_ASSET:
                            result = new Result((Dependency) TaskIdentifier(), sanityCheckNewAsset());
                            break;
                        case REFRESH_SEGMENTED_ASSET_STATISTICS:
                            result = new Result((Dependency) TaskIdentifier(), refreshStats());
                            break;
                        case COMPLETE_SEGMENTED_ASSET_UPDATE:
                            result = new Result((Dependency) TaskIdentifier(), updateSegment());
                            break;
                        case SEGMENTED_ASSET_SYNC:
                            result = new Result((Dependency) TaskIdentifier(), syncSegments());
                            break;

                        case DOWNLOAD_UPDATE_MESSAGE:
                            boolean val = false;
                            // Progress messages arriving sooner than minimumUpdateInterval after
                            // the last update are dropped with a false result. updateProgress
                            // resets lastCheckTime.
                            if ((System.currentTimeMillis() - state.worker.lastCheckTime) >= downloadState.progressTracker.minimumUpdateInterval) {
                                val = updateProgress();
                            }
                            result = new Result((Dependency) TaskIdentifier(), val);
                            break;

                        case DOWNLOAD_COMPLETE_NEW_ASSET:
                            result = new Result((Dependency) TaskIdentifier(), completeNewAsset());
                            break;
                        default:
                            result = new Result((Dependency) TaskIdentifier(), -1);
                            CnCLogger.Log.e("UNHANDLED DOWNLOAD MESSAGE " + state);
                            break;
                    }
                    CnCLogger.Log.dev("DownloadMessage: " + Name() + " completed " + DownloaderImpl.messageTypeName((priority)));

                }
            } catch (Throwable th) {
                Throwable e = th;
                // A hook that returns true has handled the throwable, and it is then not recorded.
                // If the throw came before result was set, there is nowhere to record it.
                if (hook != null && hook.onEndRun(this, e)) {
                    e = null;
                }
                // The hook is cleared on both exit paths, so a hook is called at most once per
                // run.
                hook = null;
                if (e != null && result != null) {
                    result.error = e;
                }
                return;
            }
            if (hook != null) {
                hook.onEndRun(this, null);
            }
            hook = null;
        }

        /**
         * Saves the segment's completion and reports progress for the file, to the observer after every
         * worker-limit count of completed segments and as a progress update at the configured percentage steps.
         */
        private boolean syncSegments()
        {
            int total = state.file.getTotalSegments();
            // The completed count is capped at the total, so the modulo checks below never run
            // past the end of the file.
            int segments = Math.min(state.file.getTotalSegmentsComplete(), total);
            state.segment.saveOnCompleteMessage(CommonUtil.getApplicationContext());
            int updateCount = downloadState.progressTracker.getWorkerLimit();
            boolean updated = false;
            // A worker limit of 0 or less turns off the per-batch report. With a limit of 4, the
            // observer hears after segments 4, 8, 12 and so on.
            if (updateCount > 0 && (segments % updateCount) == 0) {
                Bundle bundle = new Bundle();
                // Send just the file as is
                if (state.file != null) {
                    bundle.putInt("virtuoso_file_id", state.file.getId());
                    bundle.putInt("virtuoso_file_status", state.file.getDownloadStatus());
                    bundle.putDouble("virtuoso_file_expected", state.file.getExpectedSize());
                    bundle.putDouble("virtuoso_file_current", state.file.getCurrentSize());
                    bundle.putInt("virtuoso_file_count", state.file.getTotalSegmentsComplete());
                }
                sendProgress(state.file, true);
                downloadState.observer.segmentsComplete(state.downloader, bundle);
                updated = true;
            }
            int percentRate = downloadState.progressTracker.minimumUpdateIntervalPercent;
            // Integer division makes the step zero for files under 100 segments, and the
            // percentage branch is then skipped. For 250 segments at 5 percent the step is (250 /
            // 100) * 5 = 10, so every tenth completed segment is checked.
            int percentFactor = total / 100;
            percentFactor *= percentRate;
            if (downloadState.progressTracker.minimumUpdateIntervalPercent < 100 && percentFactor > 0 && (segments % percentFactor) == 0) {
                // use full percentages..
                int percent = (int)(state.file.getFractionComplete() * 100.0);
                // The percentage check stops repeated updates when several segment counts map to
                // the same whole percent. state.worker.retryIndex holds the last percent reported
                // from here.
                if ((percent - state.worker.retryIndex) >= downloadState.progressTracker.minimumUpdateIntervalPercent) {
                    state.worker.retryIndex = percent;
                    updateProgress();
                    updated = true;
                }
            }
            // Every sync reports progress at least once, even when neither step above fired.
            if (!updated) {
                sendProgress(state.file, true);
            }
            return true;
        }

        private boolean updateSegment()
        {
            // Records the segment on the file and then reports the file's progress.
            state.file.downloaderUpdateSegment(CommonUtil.getApplicationContext(), state.segment);
            //update stats
            sendProgress(state.file, true);
            return true;
        }

        private boolean updateProgress()
        {
            // The timestamp is set before the update, so progress messages that follow within the
            // interval are skipped even while this one is still running.
            state.worker.lastCheckTime = System.currentTimeMillis();
            // update
            state.file.downloaderUpdateSegment(CommonUtil.getApplicationContext(), state.segment);

            //update stats
            sendProgress(state.file, state.worker.fileCompleting);
            return true;
        }

        private boolean refreshStats()
        {
            // Statistics refresh only notifies the worker and always succeeds.
            state.worker.notifyUpdate();
            return true;
        }

        /*
        Checks the segment count and content lengths of a new asset, handles invalid content,
        removes errored segments and fetches licenses for protected content. Returns the kill code.
         */
        private int sanityCheckNewAsset()
        {
            CnCLogger.Log.d("++ doNewAssetSanityCheck");
            // A nonzero kill code skips every check and is returned unchanged.
            int killCode = state.messageIndex;
            if (killCode == 0 && !state.worker.isStopped()) {
                SanityChecker checker = new SanityChecker(state.asset, downloadState);
                boolean validContent = true;
                // Content lengths are only validated once the segment count check has passed. A
                // failure in either step lets the checker turn the invalid content into the kill
                // code.
                if (!checker.checkCount(downloadState.maxSegmentErrors)) {
                    CnCLogger.Log.w("Error manifest incomplete");
                    validContent = false;
                } else if (!checker.validateContentLengths(downloadState.maxSegmentErrors)) {
                    CnCLogger.Log.w("Error invalid content length");
                    validContent = false;
                } else {
                    CnCLogger.Log.d(" doNewAssetSanityCheck passed");
                    // Assets of type 4 are handled as IEngVSegmentedFile. They get the checker's
                    // computed size only when both checks pass.
                    if (state.asset.getType() == 4) {
                        double calculatedSize = checker.finalSize();
                        IEngVSegmentedFile segmentedFile = (IEngVSegmentedFile)state.asset;
                        segmentedFile.setValidatedFinalSize(calculatedSize);
                    }
                }
                if (!validContent) {
                    CnCLogger.Log.d(" doNewAssetSanityCheck failed handling invalid content");
                    killCode = checker.handleInvalidContent(state.worker.owner);
                }

                // Errored segments are removed and licenses fetched only when no kill code was
                // produced. A failed license fetch is logged and does not change the kill code.
                if (killCode == 0) {
                    if (state.asset.getType() == 4) {
                        IEngVSegmentedFile file = (IEngVSegmentedFile)state.asset;
                        if (file.getSegmentErrorCount() > 0)
                        {
                            CnCLogger.Log.d(" doNewAssetSanityCheck has errored segments - removing them...");
                            int removed = checker.removeIncompleteFragments(state.worker.owner);
                            CnCLogger.Log.w("Removed incomplete Segments : " + removed);
                        }
                        CnCLogger.Log.d("fetching licenses if needed");
                        boolean protectedContent = file.isContentProtected();
                        boolean supportedProtection = file.contentProtectionTypeIsSupported();
                        boolean hasLicenses = file.hasLicenses(downloadState.context);
                        // Licenses are fetched only for protected content whose protection type is
                        // supported and that has no licenses yet.
                        if (protectedContent && supportedProtection && !hasLicenses) {
                            if (!file.fetchLicenses(downloadState.context)) {
                                CnCLogger.Log.w("fetch failed for protected content. supported Protection: "+file.contentProtectionTypeIsSupported());
                            } else {
                                CnCLogger.Log.d("Licenses Fetched");
                            }
                        } else {
                            CnCLogger.Log.d("Not fetching licenses protected: "+protectedContent+", supportedProtection:"+supportedProtection+", hasLicenses:" +hasLicenses);
                        }
                    }
                }
            }
            CnCLogger.Log.d("-- doNewAssetSanityCheck passed");
            return killCode;
        }

        private boolean completeNewAsset()
        {
            CnCLogger.Log.dev("c[ " + downloadState.assetId + "] ++ doNewAssetComplete");
            // Completion and kill code handling run under the worker's monitor lock, so they do
            // not interleave with anything else that holds that lock.
            synchronized(state.worker.monitorLock) {
                try {
                    // handle completion of file and segmented assets
                    if (state.asset.getType() == 1 || state.asset.getType() == 4) {
                        CnCLogger.Log.dev("c[ " + downloadState.assetId + "]  doNewAssetComplete handle completion");
                        state.worker.handleFileCompletion(state.messageIndex, state.asset);
                    } else {
                        CnCLogger.Log.e("c[ " + downloadState.assetId + "] doAssetComplete invalid contentType[" + state.asset.getType() + "] completion reason -> " + state.messageIndex);
                    }
                    //now handle any kill conditions
                    CnCLogger.Log.dev("c[ " + downloadState.assetId + "]  doNewAssetComplete handle kill");
                    // Kill codes are handled after completion for every asset type.
                    state.worker.handleKillCodes(state.messageIndex, state.worker.owner);
                } catch (Exception e) {
                    CnCLogger.Log.e("c[ " + downloadState.assetId + "] Uncaught exception in Download Completion: ", e);
                } finally {
                    //clear the download thread
                    state.downloader.downloadThread.compareAndSet(state.downloader.downloadThread.get(), null);
                    if (state.file != null) {
                        //release the segment provider
                        state.file.finalizeDownloadSegmentProvider();
                    }
                    //and request the next download
                    CnCLogger.Log.dev("c[ " + downloadState.assetId + "]  doNewAssetComplete requesting next");
                    state.worker.finish();
                }
            }
            CnCLogger.Log.dev("c[ " + downloadState.assetId + "] -- doNewAssetComplete");
            return true;
        }

        /**
         * The file is sent whole in the bundle, with the flag passed on unchanged.
         */
        private void sendProgress(IEngVSegmentedFile file, boolean value) {
            Bundle b = new Bundle();
            b.putParcelable("virtuoso_file", file);
            downloadState.observer.hlsProgressUpdate(state.downloader, b, value);
        }


        @Override
        public boolean requiresHook() {
            return true;
        }

        /**
         * Holds the message's dependency identifier and its value. error is set only when a throw
         * was not handled by the hook.
         */
        public static class Result<T>
        {
            Dependency identifier;
            T value;
            Throwable error;

            Result(Dependency identifier, T result) {
                this.identifier = identifier;
                value = result;
            }
            public Dependency identifier() {
                return identifier;
            }
            public T result() {
                return value;
            }
            public Throwable throwable() { return error; }
        }


        public DownloadProgressRunnable getSelf() {
            return this;
        }


    }

    /**
     * Identifies a message by asset id and message type. Two dependencies are equal when both
     * values match.
     */
    static class Dependency {

        public final int id;
        public final int priority;

        Dependency(Dependency copy) {
            this(copy.id, copy.priority);
        }
        Dependency(int id, int priority) {
            this.id = id;
            this.priority = priority;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            return obj instanceof Dependency && id == ((Dependency) obj).id && priority == ((Dependency) obj).priority;
        }

        /**
         * Only sync, new-asset check and completion messages ever wait. This must agree with
         * dependsOn, which returns false for every type listed here.
         */
        public boolean needsDependencies() {
            switch (priority) {
                case -1:
                case 0:
                case REFRESH_SEGMENTED_ASSET_STATISTICS:
                case COMPLETE_SEGMENTED_ASSET_UPDATE:
                case DOWNLOAD_UPDATE_MESSAGE:
                    return false;
                default:
                    return true;
            }
        }

        // returns true where this message has to wait for the other one to complete
        public boolean dependsOn(Dependency other) {
            switch (priority) {
                case -1:
                case 0:
                case REFRESH_SEGMENTED_ASSET_STATISTICS:
                case DOWNLOAD_UPDATE_MESSAGE:
                case COMPLETE_SEGMENTED_ASSET_UPDATE:
                    return false;
                case SEGMENTED_ASSET_SYNC:
                    // A sync waits only on a segment update for the same asset id.
                    return other.priority == COMPLETE_SEGMENTED_ASSET_UPDATE && other.id == id;
                case CHECK_NEW_SEGMENTED_ASSET:
                    // A new-asset check waits on any pending update, sync, progress or statistics
                    // message, whatever its asset id. This keeps the check from running while
                    // segment state is still being written.
                    return other.priority == COMPLETE_SEGMENTED_ASSET_UPDATE || other.priority == SEGMENTED_ASSET_SYNC || other.priority == DOWNLOAD_UPDATE_MESSAGE || other.priority == REFRESH_SEGMENTED_ASSET_STATISTICS;
                case DOWNLOAD_COMPLETE_NEW_ASSET:
                    // Completion waits on everything a new-asset check waits on, and also on the
                    // check itself. Completion therefore runs after every other message type.
                    return other.priority == COMPLETE_SEGMENTED_ASSET_UPDATE || other.priority == SEGMENTED_ASSET_SYNC || other.priority == DOWNLOAD_UPDATE_MESSAGE || other.priority == REFRESH_SEGMENTED_ASSET_STATISTICS || other.priority == CHECK_NEW_SEGMENTED_ASSET;
                default:
                    // Any priority not listed here is rejected. Priorities passed in must be one
                    // of the message types above, or -1 or 0.
                    throw new IllegalArgumentException("Not  A DownloadMessage Type");
            }
        }

        /**
         * A sync entry stands in for the segment update of the same asset id. toReplacement gives
         * that update's identifier and throws for every other priority.
         */
        public boolean isPlaceholder() {
            return priority == SEGMENTED_ASSET_SYNC;
        }

        public Dependency toReplacement() {
            if (priority == SEGMENTED_ASSET_SYNC) {
                return new Dependency(id, COMPLETE_SEGMENTED_ASSET_UPDATE);
            } else {
                throw new IllegalArgumentException("Not a valid replacable identifier: "+ priority);
            }
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("");
            sb.append("_id : ").append(id);
            sb.append(", Priority : ").append(priority);
            return sb.toString();
        }

        @Override
        public int hashCode() {
            int result = 17;
            result = 31 * result + id;
            result = 31 * result + priority;
            result = 31 * result + super.hashCode();
            return result;
        }

    }

    public static final class DownloadPermission
    {
        private DownloadPermission() {}

        /**
         * Codes outside 0..9 are described as "INVALID_BLOCK".
         */
        static String describe(int  permission)
        {
            switch(permission)
            {
                case DownloadPermission.DOWNLOAD_ALLOWED:
                    return "DOWNLOAD_ALLOWED";
                case  DownloadPermission.DOWNLOAD_BLOCKED_CELL:
                    return "DOWNLOAD_BLOCKED_CELL";
                case  DownloadPermission.DOWNLOAD_BLOCKED_BATTERY:
                    return "DOWNLOAD_BLOCKED_BATTERY";
                case  DownloadPermission.DOWNLOAD_BLOCKED_HEADROOM:
                    return "DOWNLOAD_BLOCKED_HEADROOM";
                case  DownloadPermission.DOWNLOAD_BLOCKED_STORAGE:
                    return "DOWNLOAD_BLOCKED_STORAGE";
                case  DownloadPermission.DOWNLOAD_BLOCKED_PAUSED:
                    return "DOWNLOAD_BLOCKED_PAUSED";
                case  DownloadPermission.DOWNLOAD_BLOCKED_AUTHENTICATION:
                    return "DOWNLOAD_BLOCKED_AUTHENTICATION";
                case  DownloadPermission.DOWNLOAD_BLOCKED_WIFI:
                    return "DOWNLOAD_BLOCKED_WIFI";
                case  DownloadPermission.DOWNLOAD_BLOCKED_MAX_ASSETS_REACHED:
                    return "DOWNLOAD_BLOCKED_MAX_ASSETS_REACHED";
                case  DownloadPermission.DOWNLOAD_BLOCKED_ASSET_EXPIRED:
                    return "DOWNLOAD_BLOCKED_ASSET_EXPIRED";

               default:
                    return "INVALID_BLOCK";
            }
        }

        /**
         * Zero is the only code that allows downloading. Every other code blocks.
         */
        static final int DOWNLOAD_ALLOWED = 0;

        static final int DOWNLOAD_BLOCKED_CELL = 1;

        static final int DOWNLOAD_BLOCKED_BATTERY = 2;

        static final int DOWNLOAD_BLOCKED_HEADROOM = 3;

        static final int DOWNLOAD_BLOCKED_STORAGE = 4;

        static final int DOWNLOAD_BLOCKED_PAUSED = 5;

        static final int DOWNLOAD_BLOCKED_AUTHENTICATION = 6;

        static final int DOWNLOAD_BLOCKED_WIFI = 7;

        static final int DOWNLOAD_BLOCKED_MAX_ASSETS_REACHED = 8;

        static final int DOWNLOAD_BLOCKED_ASSET_EXPIRED = 9;
    }
}
