package com.briridor.virtuososdk.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import com.briridor.virtuoso.net.security.VSInternalExtension;
import com.briridor.virtuososdk.database.impl.provider.BackplaneSettings;
import com.briridor.virtuososdk.database.impl.provider.EventInstance;
import com.briridor.virtuososdk.database.impl.provider.RegistryInstance;
import com.briridor.virtuososdk.database.impl.provider.Settings;
import com.briridor.virtuososdk.interfaces.toolkit.Assets;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCDependancyExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadFactory;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.OrderedBlockingDeque;
import com.briridor.virtuososdk.monitor.BatteryMonitor;
import com.briridor.virtuososdk.monitor.CpuMonitor;
import com.briridor.virtuososdk.monitor.LocalWifiMonitor;
import com.briridor.virtuososdk.monitor.MemoryMonitor;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

public final class DownloaderImpl implements DownloaderInterfaces.IDownloader, CpuMonitor.ICpUObserver,
        RejectedExecutionHandler {

    ExecutorService rejectionExecutor = Executors.newSingleThreadExecutor(new CnCThreadFactory("rej", 5));

    /**
     * The engine status variable
     */
    VirtuosoEngineStatus engineStatus = null;

    private Bundle config = new Bundle();

    private Bundle pendingBundle = new Bundle();

    private final AtomicReference<DownloadThread> downloadThread = new AtomicReference<>(null);

    private boolean paused = false;

    int status = 0;

    private VSInternalExtension securityExtension = null;

    private final Object messageLock = new Object();

    List<Dependency> dependencies = new ArrayList<>();

    List<Dependency> pendingDependencies = new ArrayList<>();

    private Bundle clientConfiguration = null;

    DownloadStop downloadStop = new DownloadStop();

    RetryState retryState = new RetryState();

    private DownloadState downloadState;

    private DownloaderInterfaces.DownloadProvider downloadProvider;

    private RegistryInstance registry;
    private Settings settings;
    private BackplaneSettings backplaneSettings;
    private BatteryMonitor batteryMonitor;
    private CpuMonitor cpuMonitor;
    CpuMonitor.CpuInfo cpuInfo;
    ExecutorService downloadExecutor;
    OrderedBlockingDeque<DownloadProgressRunnable> progressQueue;
    CnCThreadPoolExecutor executor;
    CnCReentrantLock lock;
    CnCReentrantLock.AwaitableCondition lockCondition;
    ExecutorHook hook;

    static class DownloadContext {
        public DownloaderImpl downloader;
        public DownloadThread thread;

        private DownloadContext() {}
    }

    public static class DownloadStop {
        /**
         * Volatile so that reads outside the synchronized methods still see the latest stop
         * request.
         */
        private volatile boolean stopped = false;
        int stopReason = 0;
        int stopCount = 0;

        public synchronized void stop(boolean stopped) {
            this.stopped = stopped;
        }

        public synchronized boolean isSet() {
            return stopped;
        }

        /**
         * Clears the stop flag together with its reason and count, so a new download does not
         * inherit an earlier stop.
         */
        synchronized void reset() {
            stopped = false;
            stopReason = 0;
            stopCount = 0;
        }
    }

    /**
     * A single instance is owned by the downloader and shared with each download thread.
     */
    static class RetryState {
        boolean active = false;
        long bytesRead = 0L;
        int count = 0;

        private RetryState() {}
    }

    /**
     * completion handling for tasks that depended on background download status
     */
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
            // Tasks that are not DependantTask are ignored without being run.
            if (task instanceof CnCDependancyExecutor.DependantTask) {
                try {
                    lock.lock();
                    // The wrapped runnable must be a DownloadProgressRunnable, otherwise this
                    // throws ClassCastException.
                    DownloadProgressRunnable r = (DownloadProgressRunnable) ((CnCDependancyExecutor.DependantTask) task)
                            .Runnable();
                    // The ready flag is set and the task is submitted while the shared lock is
                    // held, so code under the same lock sees both together.
                    r.setReady(true);
                    executor.submit(r);
                } finally {
                    lock.unlock();
                }
            }
        }
    }

    /**
     * Completes once no other listed dependency blocks the given one.
     */
    static class DependencyPredicate implements CnCReentrantLock.Predicate {
        private List<Dependency> dependencies;

        @Override
        public boolean complete(Object o) {
            return dependenciesComplete((Dependency) o);
        }

        public DependencyPredicate(List<Dependency> dependencies) {
            this.dependencies = dependencies;
        }

        /**
         * A dependency that needs none completes at once; otherwise the first listed dependency it
         * still depends on blocks it. An empty list always completes.
         */
        public boolean dependenciesComplete(Dependency dependency) {
            if (dependency.needsDependencies()) {
                for (Dependency other : dependencies) {
                    if (dependency.dependsOn(other)) {
                        CnCLogger.Log.dev("Dependancy : " + other + " not yet complete for " + dependency);
                        return false;
                    }
                }
                CnCLogger.Log.dev("Dependancies for " + dependency + "completed ");
            }
            return true;
        }
    }

    public static final class DownloadState {
        Context context;
        String assetId;
        Assets assets;
        DownloaderInterfaces.DownloaderObserver observer;
        StateDetails details;
        long startTime;
        boolean blocked = false;
        int retryCount = 0;
        double currentRate = 0.0;
        double averageRate = 0.0;
        double peakRate = 0.0;
        double targetRate = 0.0;
        double minRate = 0.0;
        double maxRate = 0.0;
        int sampleCount = 0;
        long bytesDownloaded = 0L;
        ThroughputMeter fileThroughput = new ThroughputMeter();
        ThroughputMeter overallThroughput = new ThroughputMeter();
        /**
         * This meter uses a 15000 ms window, unlike the file and overall meters.
         */
        ThroughputMeter windowedThroughput = new ThroughputMeter(15000L);

        protected DownloadState() {}
    }

    static class DownloadThread extends Thread {

        private String contentType;
        private AtomicInteger counter = new AtomicInteger();
        private Object stateLock = new Object();
        private AtomicBoolean cancelled = new AtomicBoolean(false);

        /**
         * flag to signal the file completion has already been processed
         */
        private boolean fileCompleting = false;

        /**
         * last request for kill code until response has been processed.
         */
        private Integer lastKillCode = null;

        /**
         * The current default verifier is fetched on each call, so later changes to the default
         * apply to connections already set up.
         */
        static class DelegatingHostnameVerifier implements HostnameVerifier {
            private DelegatingHostnameVerifier() {}

            @Override
            public boolean verify(String hostname, SSLSession session) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        }

        private List<Integer> codeHistory = new ArrayList<Integer>();
        private long lastCheckTime = 0L;
        private int retryIndex = 0;
        private final Object monitorLock = new Object();
        private boolean lowSegmentCount = false;
        private SSLSocketFactory socketFactory = null;
        private HostnameVerifier hostnameVerifier = null;

        volatile boolean retryRequested = false;

        private boolean keepOpen = false;

        private final Object finishLock = new Object();
        /**
         * finish() accounts for only one of the two counts. Anything waiting on getDoneLatch()
         * also needs a second countDown.
         */
        private CountDownLatch completionLatch = new CountDownLatch(2);
        private DownloaderImpl owner;
        private final DownloadState state;
        private final RetryState retryState;
        private final DownloadStop stop;
        private Bundle extras;
        private final BackplaneSettings backplaneSettings;
        private Settings settings;
        private CpuMonitor.CpuInfo cpuInfo;
        private final Bundle pendingBundle;

        /**
         * used for updating and notifying events
         */
        private EventInstance event;
        private IEngVAsset asset;
        private MemoryMonitor memoryMonitor;
        private VSInternalExtension securityExtension;

        DownloadThread(IEngVAsset asset, DownloaderImpl owner, DownloadState downloadState) {
            // The thread name carries the asset id, so each download thread can be told apart in
            // logs and thread dumps.
            super("VirtuosoDownloadThread-" + asset.getId());
            this.owner = owner;
            this.state = downloadState;
            // retryState, stop and pendingBundle are the owner's own instances, so changes made
            // here are seen by the owner.
            retryState = owner.retryState;
            stop = owner.downloadStop;
            this.extras = owner.clientConfiguration;
            this.backplaneSettings = this.owner.backplaneSettings;
            this.settings = Settings.getInstance(state.context, state.assetId);
            cpuInfo = owner.cpuInfo;
            pendingBundle = owner.pendingBundle;
            event = new EventInstance(state.context, state.assetId);
            this.lastCheckTime = 0L;
            this.retryIndex = 0;
            this.asset = asset;
            fileCompleting = false;
            memoryMonitor = new MemoryMonitor(state.context);
            // The security extension is created once and then shared through the owner. On a
            // KeyStoreException both stay null, and the next thread tries again.
            if (this.owner.securityExtension == null) {
                try {
                    securityExtension = new VSInternalExtension(this.owner.registry.get("root_keystore_dir_path"),
                            state.assetId);
                    this.owner.securityExtension = securityExtension;
                } catch (KeyStoreException kse) {
                    CnCLogger.Log.e("problem loading security for downloader", kse);
                }
            } else {
                securityExtension = owner.securityExtension;
            }
        }

        /**
         * Reports the blocked flag of the download state, not the DownloadStop flag.
         */
        public boolean isStopped() {
            return state.blocked;
        }

        /**
         * @return the completionLatch
         */
        public CountDownLatch getDoneLatch() {
            return completionLatch;
        }

        /**
         * Unless keepOpen is set, owner is cleared here, so nothing may use owner after finish()
         * in that case.
         */
        public void finish() {
            if (!keepOpen) {
                owner.sendProcessMessage(owner);
                owner = null;
            }
            completionLatch.countDown();
        }

        public void setExtras(Bundle bundle) {
            extras = bundle;
        }

        public void requestRetry() {
            retryRequested = true;
        }

        public void setKeepOpen(boolean b) {
            keepOpen = b;
        }

        /**
         * After this, completion and kill handling that reads asset, owner, settings or
         * memoryMonitor would throw NullPointerException.
         */
        public void clearReferences() {
            owner = null;
            asset = null;
            memoryMonitor = null;
            settings = null;
        }

        private void handleFileCompletion(int reason, IEngVAsset asset) {
            CnCLogger.Log.i("c[ " + state.assetId + "] HandleFileCompletion (HLS): url -> " + asset.getAssetURL()
                    + " uuid -> " + asset.getUuid() + " Reason -> " + reason + " ["
                    + CommonUtil.FileDownloadCompletion.FriendlyReason(reason) + "]");
            memoryMonitor.updateTotals(state.context);
            CnCLogger.Log.i("HandleFileCompletion Memory on " + asset.getUuid() + "  " + memoryMonitor.toString());

            Bundle bundle;
            // A blocked state or reason 517 skips all completion handling, and fileCompleting
            // stays false.
            if (!state.blocked && 517 != reason) {
                // Set before the switch, so a killDownload that arrives during or after this
                // completion handles its code directly instead of queueing it.
                fileCompleting = true;
                boolean isFile = asset.getType() == 1;
                IEngVSegmentedFile segmented = null;
                IEngVFile file = null;
                if (isFile) {
                    file = (IEngVFile) asset;
                } else {
                    segmented = (IEngVSegmentedFile) asset;
                }

                switch (reason) {
                    case 0:
                    case 13:
                    case 17: {
                        if (reason == 13) {
                            CnCLogger.Log.e("Expired File should not have appeared in the downloader - marking as complete");
                        }
                        if (isFile) {
                            // Extension length counts the dot: "movie.mp4" gives start 5, length
                            // 9, len 4, which is kept. With no dot, lastIndexOf is -1 and len
                            // becomes length + 1.
                            int start = file.internalFilePath().lastIndexOf(".");

                            int len = file.internalFilePath().length() - start;
                            // The server content type is used only when the extension length is
                            // outside 2..5 and no expected mime type was set.
                            if ((len > 5 || len < 2) && TextUtils.isEmpty(file.getExpectedMimeType())
                                    && !TextUtils.isEmpty(contentType)) {
                                // no usable extension: take the mime type reported by the server
                                file.setMimeType(contentType);
                            }
                        }
                        asset.setPending(false);
                        // Reason 0 gives status 10; reasons 13 and 17 give status 11. Only reason
                        // 0 sends the download complete event below.
                        asset.setDownloadStatus(reason == 0 ? 10 : 11);
                        if (!isFile) {
                            segmented.setCompletedCount(segmented.getTotalSegments());
                        }
                        if (reason == 0) {
                            sendDownloadCompleteEvent(reason);
                        }
                        owner.objectMessage(3, asset);
                        owner.setStoppedQuietly();
                        return;
                    }
                    case 1:
                    case 4:
                    case 5:
                    case 14: {
                        updateStatus(1);
                        bundle = new Bundle();
                        bundle.putInt("failure_reason", reason);
                        bundle.putParcelable("virtuoso_file", asset);
                        owner.objectMessage(4, bundle);
                        return;
                    }
                    case 2: {
                        haltDownload();
                        bundle = new Bundle();
                        bundle.putInt("failure_reason", reason);
                        bundle.putParcelable("virtuoso_file", asset);
                        owner.objectMessage(2, bundle);
                        return;
                    }
                    case 3: {
                        updateStatus(1);
                        bundle = new Bundle();
                        bundle.putInt("failure_reason", reason);
                        bundle.putParcelable("virtuoso_file", asset);
                        owner.objectMessage(4, bundle);
                        // The retry flag is cleared before the permission check, so one request
                        // causes at most one retry attempt.
                        if (retryRequested) {
                            retryRequested = false;
                            if (owner.checkPermissions() == 0) {
                                owner.postRetryMessage();
                                return;
                            }
                        }
                        return;
                    }
                    case 6:
                    case 8:
                    case 9:
                    case 10:
                    case 518: {
                        // 518 is reported to listeners as 7, but the stored status is still mapped
                        // from the raw 518.
                        int failureReason = reason == 518 ? 7 : reason;
                        asset.setDownloadStatus(mapDownloadError(reason, false));
                        bundle = new Bundle();
                        bundle.putInt("failure_reason", failureReason);
                        bundle.putParcelable("virtuoso_file", asset);
                        owner.updateStatusFromFlags(bundle);
                        return;
                    }
                    case 7:
                    case 12: {
                        asset.setDownloadStatus(mapDownloadError(reason, false));
                        bundle = new Bundle();
                        bundle.putInt("failure_reason", reason);
                        bundle.putParcelable("virtuoso_file", asset);
                        owner.objectMessage(4, bundle);
                        // just in case the network has changed by the time we propagate this, try and clear the bad state
                        NetworkInfo networkInfo = ((ConnectivityManager) state.context
                                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                        if (networkInfo != null && networkInfo.isConnected()) {
                            // If the owner's recorded network is down but the active one is up, a
                            // retry is posted only when permissions pass. Either way this branch
                            // returns without the wifi reset.
                            if (owner.activeNetwork != null && !owner.activeNetwork.isConnected()) {
                                if (networkInfo.isConnected() && owner.checkPermissions() == 0) {
                                    CnCLogger.Log.d("Completion with network block and available network - trying internal resume");
                                    owner.postRetryMessage();
                                }
                                return;

                            } else if ((networkInfo.isConnected() || networkInfo.isAvailable())
                                    && System.currentTimeMillis() - owner.lastConnectivityChange > 30000L) {
                                // the network has been blocked for a while: attempt a wifi recovery
                                CnCLogger.Log.d("Long term network availability issue - requesting wifi reset on eng file");
                                CommonUtil.Broadcasts.sendLocalBroadcast("virtuoso.intent.action.WIFI_RESET");
                                LocalWifiMonitor.reset();
                                return;
                            }
                            CnCLogger.Log.d("Completion with network block and working network - trying internal resume");
                            owner.postRetryMessage();

                        } else {
                            CnCLogger.Log.d("Completion with network block and unavailable network - no action taken");
                        }
                        return;
                    }
                    case 15:
                    case 514:
                    case 519: {
                        updateStatus(1);
                        bundle = new Bundle();
                        bundle.putParcelable("virtuoso_file", asset);
                        // State is saved before failure_reason is added to the bundle. 519 is
                        // reported as 15.
                        state.observer.saveFileState(owner, bundle, true);
                        bundle.putInt("failure_reason", reason == 519 ? 15 : reason);
                        owner.objectMessage(1, bundle);
                        return;
                    }
                    case 16:
                    case 515: {
                        bundle = new Bundle();
                        bundle.putParcelable("virtuoso_file", asset);
                        // 515 is reported as 16, with a flag marking it as a remote removal.
                        bundle.putInt("failure_reason", reason == 515 ? 16 : reason);
                        if (reason == 515) {
                            bundle.putBoolean("INTERNAL_FILE_REMOVED_REMOTE", true);
                        }
                        state.observer.downloadUpdate(owner, 16, bundle);
                        owner.objectMessage(1, bundle);
                        return;
                    }
                    case 18: {
                        updateStatus(1);
                        bundle = new Bundle();
                        bundle.putParcelable("virtuoso_file", asset);
                        state.observer.saveFileState(owner, bundle, true);
                        bundle.putInt("failure_reason", reason);
                        owner.objectMessage(6, bundle);
                        return;
                    }
                    case 19:
                    case 20: {
                        asset.setDownloadStatus(mapDownloadError(reason, false));
                        bundle = new Bundle();
                        bundle.putInt("failure_reason", reason);
                        bundle.putParcelable("virtuoso_file", asset);
                        owner.objectMessage(4, bundle);
                        return;
                    }
                    case 21:
                    case 23:
                    case 24: {
                        asset.setDownloadStatus(mapDownloadError(reason, false));
                        bundle = new Bundle();
                        bundle.putInt("failure_reason", reason);
                        bundle.putParcelable("virtuoso_file", asset);
                        owner.updateStatusFromFlags(bundle);
                        return;
                    }
                    case 22: {
                        updateStatus(1);
                        bundle = new Bundle();
                        bundle.putInt("failure_reason", reason);
                        bundle.putParcelable("virtuoso_file", asset);
                        owner.objectMessage(4, bundle);
                        owner.postRetryMessage();
                        return;
                    }
                    case 520: {
                        updateStatus(1);
                        // 520 is handled as reason 23 for both the stored status and the reported
                        // failure reason.
                        asset.setDownloadStatus(mapDownloadError(23, false));
                        bundle = new Bundle();
                        bundle.putInt("failure_reason", 23);
                        bundle.putParcelable("virtuoso_file", asset);
                        owner.updateStatusFromFlags(bundle);
                        return;
                    }
                    default:
                        return;
                }
            }
        }

        private void handleKillCodes(int completionCode, DownloaderImpl downloader) {

            CnCLogger.Log.d("c[ " + state.assetId + "] ++ handleKillCodes");

            if (!state.blocked && completionCode != 517) {
                CnCLogger.Log.i("c[ " + state.assetId + "] handleKillCodes:  size -> " + codeHistory.size());

                // drop a code that was already handled by the completion, unless it is the only success code
                if (!codeHistory.isEmpty() && codeHistory.get(0) == completionCode) {
                    // A lone success code is kept even when it matches the completion code, so the
                    // loop below still resumes a paused downloader. With history [0] and
                    // completion 0 the entry stays; with [2, 0] and completion 2 the 2 is dropped
                    // and only 0 is handled.
                    if (!(codeHistory.size() == 1 && completionCode == 0 && codeHistory.get(0) == 0)) {
                        codeHistory.remove(0);
                    }
                }

                for (int code : codeHistory) {
                    CnCLogger.Log.i("c[ " + state.assetId + "] handlecode:  " + code);
                    switch (code) {
                        case 0:
                            if (downloader.isPaused()) {
                                downloader.Resume();

                                CnCLogger.Log.i("c[ " + state.assetId + "] requesting resume");
                            } else {
                                CnCLogger.Log.i("c[ " + state.assetId + "] do nada");
                            }
                            break;
                        case 16:
                        case 17:
                        case 515:
                            // check that asset exists before processing
                            if (state.assets.get(asset.getId()) != null) {
                                CnCLogger.Log.i("c[ " + state.assetId + "] download thread completed remove requested");
                                Bundle bundle = new Bundle();
                                // Code 17 marks the asset complete with status 11 and saves that
                                // state before the removal update is sent.
                                if (code == 17) {
                                    asset.setPending(false);
                                    asset.setDownloadStatus(11);

                                    Bundle stateBundle = new Bundle();
                                    stateBundle.putParcelable("virtuoso_file", asset);
                                    state.observer.saveFileState(downloader, stateBundle, true);
                                }

                                bundle.putParcelable("virtuoso_file", asset);
                                // 515 is reported as 16 with the remote removal flag, the same as
                                // in handleFileCompletion.
                                bundle.putInt("failure_reason", code == 515 ? 16 : code);
                                if (code == 515) {
                                    bundle.putBoolean("INTERNAL_FILE_REMOVED_REMOTE", true);
                                }
                                state.observer.downloadUpdate(downloader, 16, bundle);
                            } else {
                                CnCLogger.Log.i("c[ " + state.assetId
                                        + "] download thread completed remove requested - file not found");
                            }
                            break;
                        case 15:
                        case 519:
                            CnCLogger.Log.i("c[ " + state.assetId + "] do nada");
                            break;
                        case 2:
                            CnCLogger.Log.i("c[ " + state.assetId + "] setting paused state");
                            // Code 2 sets downloader status 2, while code 18 sets status 6.
                            downloader.changeStatus(2);
                            break;
                        case 18:
                            CnCLogger.Log.i("c[ " + state.assetId + "] setting paused state");
                            downloader.changeStatus(6);
                            break;
                        default:
                            throw new IllegalArgumentException("Invalid kill code " + code);
                    }
                }
                CnCLogger.Log.i("c[ " + state.assetId + "] handleKillCodes clear");

                // The history is emptied only after every code has been handled.
                codeHistory.clear();
            }
        }

        void killDownload(int code, DownloaderImpl downloader) {
            synchronized (monitorLock) {

                CnCLogger.Log.i("c[ " + state.assetId + "] kill Download:  uuid -> " + asset.getUuid() + " Reason -> "
                        + code);
                // current stop codes supported
                switch (code) {
                    // Any code outside this list throws before it is recorded or the cancelled
                    // flag is touched.
                    case 0:
                    case 2:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 515:
                    case 517:
                    case 519:
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid kill code " + code);
                }

                boolean wasCancelled = cancelled.get();
                // if the completion has already run, process the code straight away
                if (fileCompleting) {
                    CnCLogger.Log.i("c[ " + state.assetId + "] kill file completion already run " + "received code "
                            + code);
                    codeHistory.add(code);
                    handleKillCodes(0, downloader);
                    lastKillCode = code;
                } else {

                    // Only the first non-zero code before cancellation becomes lastKillCode; a 0,
                    // or any code after cancelled is set, leaves it unchanged. Kills 2 then 18
                    // leave lastKillCode at 2.
                    if (!wasCancelled && code != 0) {
                        lastKillCode = code;
                    }
                    codeHistory.add(code);
                    cancelled.set(true);

                }

                CnCLogger.Log.i("c[ " + state.assetId + "] kill Download: code -> " + lastKillCode);

            }

        }

        /**
         * A limit of -1 means unlimited. Any real limit, or a setting that always requests
         * permission, counts as having limits.
         */
        private boolean hasDownloadLimits() {
            return backplaneSettings.getMaxDownloadsPerAccount() > -1L
                    || backplaneSettings.getMaxDownloadsPerAsset() > -1L
                    || backplaneSettings.getMaxCopiesPerAsset() > -1L
                    || settings.alwaysRequestPermission();
        }
    }
}
