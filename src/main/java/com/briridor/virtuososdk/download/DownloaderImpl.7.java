package com.briridor.virtuososdk.download;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.briridor.virtuososdk.database.impl.provider.BackplaneSettings;
import com.briridor.virtuososdk.database.impl.provider.EventInstance;
import com.briridor.virtuososdk.database.impl.provider.Settings;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCDependancyExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadFactory;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.OrderedBlockingDeque;
import com.briridor.virtuososdk.monitor.BatteryMonitor;
import com.briridor.virtuososdk.monitor.CpuMonitor;
import com.briridor.virtuososdk.monitor.ExternalStorageInfo;
import com.briridor.virtuososdk.monitor.LocalWifiMonitor;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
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

/**
 *
 * The downloader implementation.
 *
 */
public final class DownloaderImpl implements DownloaderInterfaces.IDownloader, CpuMonitor.ICpUObserver, RejectedExecutionHandler {

    /**
     *  Maximum number of errors and attempts for a fragment download.
     */
    public static Integer MAX_DOWNLOAD_ERRORS = 3;


    /**
     * Single thread executor for rejected tasks.
     */
    ExecutorService rejectExecutor = Executors.newSingleThreadExecutor( new CnCThreadFactory("rej", Thread.NORM_PRIORITY));

    /**
     * The engine status.
     */
    VirtuosoEngineStatus engineStatus = null;

    /**
     * Configuration bundle.
     */
    private Bundle config = new Bundle();

    /**
     * Pending configuration bundle.
     */
    private Bundle pendingBundle = new Bundle();

    /**
     * The thread that is running downloads.
     */
    private final AtomicReference<DownloaderImpl.DownloadThread> downloadThread = new AtomicReference<>(null);

    int activeDownloads = 0;

    /**
     * The download provider in use
     */
    private DownloaderInterfaces.DownloadProvider downloadProvider;

    /**
     * The backplane settings in use
     */
    private BackplaneSettings backplaneSettings;

    /**
     * Battery monitor
     */
    private BatteryMonitor batteryMonitor;

    /**
     * The queue of download items for our downloader.
     */
    OrderedBlockingDeque<DownloadProgressRunnable> downloadQueue;

    /**
     * The threadpool
     */
    CnCThreadPoolExecutor threadPool;

    /**
     * Synchronisation locks
     */
    CnCReentrantLock lock;
    CnCReentrantLock.AwaitableCondition condition;

    DependencyHook hook;

    /**
     * Dependencies
     */
    List<Dependency> dependencies = new ArrayList<>();

    /**
     * Holds a downloader and its download thread.
     */
    static class DownloadContext  {
        public DownloaderImpl downloader;
        public DownloadThread thread;

        private DownloadContext () {}
    }

    /**
     * Retry state of a download.
     */
    static class RetryState {
        boolean active = false;
        long bytesRead = 0L;
        int count = 0;

        private RetryState() {}
    }

    static class DependencyPredicate implements CnCReentrantLock.Predicate {

        private List<Dependency> dependencies;

        @Override
        public boolean complete(Object obj) {
            // complete is true when the dependency needs none, or depends on no entry of the list.
            return checkDependencies((Dependency)obj);
        }

        public DependencyPredicate(List<Dependency> dependencies) {
            // The list is kept by reference, so entries added or removed later are seen by later
            // checks.
            this.dependencies = dependencies;
        }

        public boolean checkDependencies(Dependency dependency) {
            if( dependency.needsDependencies() ) {
                for (Dependency check : dependencies) {
                    if( dependency.dependsOn(check) ) {
                        CnCLogger.Log.dev("Dependancy : " + check + " not yet complete for " + dependency);
                        return false;
                    }
                }
                CnCLogger.Log.dev("Dependancies for " + dependency + "completed ");
            }
            return true;
        }
    }

    static class DependantTaskRunner implements Runnable {

        private final Runnable task;
        private final ThreadPoolExecutor executor;
        private final CnCReentrantLock lock;

        DependantTaskRunner(Runnable runnable, ThreadPoolExecutor threadPool, CnCReentrantLock lock) {
            this.task = runnable;
            this.executor = threadPool;
            this.lock = lock;
        }

        @Override
        public void run()
        {
            // Only DependantTask wrappers are acted on and any other runnable is ignored. The
            // wrapped runnable must be a DownloadProgressRunnable or the cast throws.
            if( task instanceof CnCDependancyExecutor.DependantTask) {
                try {
                    lock.lock();
                    DownloadProgressRunnable dependantRunnable = (DownloadProgressRunnable)((CnCDependancyExecutor.DependantTask)task).Runnable();
                    // Marking ready and submitting both happen under the shared lock, so no other
                    // holder of that lock runs between the two.
                    dependantRunnable.setReady(true);
                    executor.submit(dependantRunnable);
                }
                finally {
                    lock.unlock();
                }
            }
        }
    }

     /**
     * Worker thread that downloads one asset.
     */
    static class DownloadThread extends Thread  {

        // This instances notifies Downloader when status changes.
        private DownloaderImpl owner;
        // The state of the download item.
        private final DownloadState state;
        // The state of the retry fields.
        private final RetryState retryState;
        // The state used to stop a download.
        private final DownloadStop stop;
        // A bundle for passing in extras.
        private Bundle extras;
        // settings in use
        private Settings settings;
        // extras injected into this download
        private final Bundle extras2;
        // event for this download
        private EventInstance event;
        // a wrapper around the download item handling the underlying specifics of that asset type
        private IEngVAsset asset = null;
        // last download status of a segmented asset
        private AtomicInteger counter = new AtomicInteger();
        // lock for class
        private Object lock = new Object();
        // atomic bool for performing cancellations
        private AtomicBoolean cancelled = new AtomicBoolean(false);
        // the last code reported on a kill of a task within a download
        private Integer lastKillCode = null;
        // status history
        private List<Integer> codeHistory = new ArrayList<>();
        // set when the segments of an asset are downloaded on this thread
        private boolean lowSegmentCount = false;
        // completion latch
        private CountDownLatch completionLatch = new CountDownLatch(2);

        /**
         * Hostname verifier that applies the platform's default host name check.
         */
        @SuppressLint("BadHostnameVerifier")
        static class AcceptAllHostnameVerifier implements HostnameVerifier {
            /**
             * The default verifier is captured once when this class is initialised, so a default
             * set later through HttpsURLConnection is not used here.
             */
            private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

            private AcceptAllHostnameVerifier() {}

            @Override
            public boolean verify(String hostname, SSLSession session) {
                // Every check is delegated to the captured verifier, so this class accepts exactly
                // what that verifier accepts.
                return PLATFORM_VERIFIER.verify(hostname, session);
            }
        }

        /**
         * Execute a DownloadThread unit.
         *
         * @return status of the downloadItem() function.
         */
        private int runDownload() throws Exception  {
            CnCLogger.Log.i("c[ " + state.assetId + "] DownloadItem");
            int status = 0;
            retryState.active = true;
            // The delayed download scheduled here is cancelled on every exit, both at the early
            // returns and in the finally block below. A new return path must cancel it too.
            owner.scheduleDelayedDownload(owner);
            // Any network that is not cellular counts as WiFi, giving preference 1, and cellular
            // gives 0.
            final boolean usingWifi = !CommonUtil.NetworkHelpers.isCell(state.context);
            CommonUtil.NetworkHelpers.logNetwork(state.context);
            final int networkPreference = usingWifi ? 1 : 0;
            if( networkPreference == 0) {
                CnCLogger.Log.d("USING CELL NETWORK");
            } else {
                CnCLogger.Log.d("USING WIFI NETWORK");
            }

            if (stop.isSet()) {
                int mstatus = stop.attempts;
                int fstatus = stop.failures;
                CnCLogger.Log.i("downloadItem(): Download being stopped: " + mstatus);
                owner.cancelDelayedDownload(owner);
                return mapStatus(mstatus, fstatus);
            }

            status = owner.checkPermissions();
            if(status != 0) {

                status = owner.checkPermissions();
                CnCLogger.Log.i("Downloads not permitted: " + status);
                owner.cancelDelayedDownload(owner);
                return attemptDownload(status);
            }
            ((CnCDependancyExecutor)owner.threadPool).ResetPlacementTracker();
            try {
                // Set up speed tracking
                state.longSpeedTracker.markStart();
                state.downloadThroughput.markStart();
                state.cellThroughput.reset();
                state.cellThroughput.markStart();
                // Select the appropriate download routine for item based on contentType
                if (asset.getType() == 1) {
                    CnCLogger.Log.d("com.briridor.virtuososdk.TIMED_DOWNLOAD Start SINGLE " + (new Date().getTime() / 1000L));
                    status = 0;
                    // 516 is a throughput drop: download again
                    do {
                        if (status == 516) {
                            CnCLogger.Log.d("file download returned THROUGHPUT_DROP");
                        }
                        // A 516 result repeats the whole file download with no limit; only a
                        // different status ends the loop.
                        status = downloadFile2(networkPreference, new AtomicBoolean(false));
                    } while (status == 516);
                    // A stop request is consumed once the download returns, so it does not affect
                    // the next run.
                    if (stop.isSet()) {
                        stop.reset();
                    }
                    CnCLogger.Log.d("com.briridor.virtuososdk.TIMED_DOWNLOAD Stop SINGLE " + (new Date().getTime() / 1000L));
                } else if (asset.getType() == 4) {
                    CnCLogger.Log.d("com.briridor.virtuososdk.TIMED_DOWNLOAD Start HLS " + (new Date().getTime() / 1000L));
                    CnCLogger.Log.d("DWLDMonitor Start HLS " + new Date());
                    CountDownLatch latch = new CountDownLatch(1);
                    downloadSegmentedFile((IEngVSegmentedFile) asset, networkPreference, latch);
                    try {
                        // downloadSegmentedFile counts this latch down itself on the sequential
                        // path and otherwise hands it to SegmentScheduler. The status below is
                        // read once the latch is released or the wait is interrupted.
                        latch.await();
                    } catch(InterruptedException iex) {
                        CnCLogger.Log.d("Handled exception " + iex.getClass().getSimpleName());
                    }
                    if (stop.isSet()) {
                        stop.reset();
                    }
                    // On the sequential path counter holds the status of the last fragment
                    // handled, so 0 means every fragment succeeded or there were none.
                    status = counter.get();
                    retryState.active = false;
                    CnCLogger.Log.d("com.briridor.virtuososdk.TIMED_DOWNLOAD Stop HLS " + (new Date().getTime() / 1000L));
                    CnCLogger.Log.d("DWLDMonitor END HLS " + new Date());
                    CnCLogger.Log.d("END DOWNLOAD total reserved storage unaccounted " + state.cellUsed);
                    CnCLogger.Log.d("END DOWNLOAD total reserved cell unaccounted" + state.cellRate);

                } else {
                    CnCLogger.Log.e("c[ " + state.assetId + "] downloadItem invalid contentType[" + asset.getType() + "]");
                    // The finally block still cancels the delayed download when this is thrown.
                    throw new RuntimeException("Invalid item for download");
                }
            } finally {
                owner.cancelDelayedDownload(owner);
            }
            return status;
        }

        /**
         * Download one fragment of a segmented file.
         *
         * This function handles networking errors and retries.
         *
         * @return Download status for this fragment.
         */
        private int downloadFragment3(IEngVSegmentedFile vfile,
                                             IEngVirtuosoFileSegment fragment,
                                             int networkPreference,
                                             AtomicBoolean abort) {
            int status = 0;
            // When keys are not downloaded, an encryption segment skips the network entirely. Its
            // sizes are set to 0 and, with status still 0, it is marked complete below.
            if (vfile.downloadEncryptionKeys() || !fragment.isEncryptionSegment()) {
                double currentSize = 0;

                // A pending stop returns before the fragment's status is changed or posted, and
                // still cancels the delayed download.
                if (stop.isSet()) {
                    int mstatus = stop.attempts;
                    int fstatus = stop.failures;
                    CnCLogger.Log.i("download fragment (" + "): Download being stopped: " + mstatus);
                    owner.cancelDelayedDownload(owner);
                    return mapStatus(mstatus, fstatus);
                }

                status = owner.checkPermissions();
                if(status != 0) {

                    status = owner.checkPermissions();
                    CnCLogger.Log.i("Downloads (fragment ) not permitted: " + status);
                    owner.cancelDelayedDownload(owner);
                    return attemptDownload(status);
                }

                int errorCount = 0;
                int socketTimeouts = 0;
                boolean doNetworkRetry = false;
                boolean retryAllowed;
                boolean failedOnE2BIG = false;
                // TextUtils.isEmpty is true for null as well, so a cleared path is regenerated
                // here.
                if (TextUtils.isEmpty(fragment.internalFilePath())) {
                    fragment.generateFilePath();
                }

                // Status 2 is set and posted before the first attempt, so the segment's change is
                // published even if every attempt fails.
                fragment.setDownloadStatus(2);
                owner.postSegmentUpdate(vfile, fragment);

                do {
                    // The size before the attempt is the baseline for the bytes-read figure in the
                    // catch blocks.
                    currentSize = fragment.getCurrentSize();
                    if (doNetworkRetry) {
                        CnCLogger.Log.w("downloadFrag(): Network failure -- trying again for fragment: " + fragment.getRemotePath());
                        CnCLogger.Log.w("downloadFrag(): bytes read on the previous attempt: " + retryState.bytesRead);
                    }
                    // bytesRead describes only the latest attempt. It is cleared before each try
                    // and set again only on the failure paths that measure progress.
                    retryState.bytesRead = 0;

                    try {
                        status = downloadFragment2(fragment, networkPreference, abort);

                        // a first status of 513 gets one extra attempt
                        if (513 == status && !failedOnE2BIG) {
                            failedOnE2BIG = true;
                            status = downloadFragment2(fragment, networkPreference, abort);
                        }

                        // Retry failed statuses until the attempt limit is reached.
                        int attempts = 1;
                        // With MAX_DOWNLOAD_ERRORS at 3 this loop makes at most two more calls,
                        // since attempts starts at 1. A fragment that keeps returning 513 is
                        // therefore fetched four times in one pass: the first call, the single
                        // extra call above, and two here. The limit is read on each check, so
                        // changing the public field changes this bound at once.
                        while ((10 == status || 9 == status || 513 == status || 6 == status)
                                && attempts < MAX_DOWNLOAD_ERRORS) {
                            status = downloadFragment2(fragment, networkPreference, abort);
                            attempts++;
                        }

                        doNetworkRetry = false;
                        retryAllowed = false;

                    } catch (UnknownHostException uhe) {
                        CnCLogger.Log.w("downloadFrag(): Network unavaialble -- Received unknown host excpetion: " + uhe.getMessage());
                        CommonUtil.Broadcasts.sendBroadcast("virtuoso.intent.action.UNKNOWN_HOST", LocalWifiMonitor.class);
                        errorCount++;
                        final double byteReadsInAttempt = fragment.getCurrentSize() - currentSize;
                        retryState.bytesRead = (long) byteReadsInAttempt;
                        doNetworkRetry = true;
                        status = 7;
                        retryAllowed = false;
                    } catch (SocketTimeoutException ste) {
                        CnCLogger.Log.d("Socket timeout on: " + fragment.getId() + " with count: " + socketTimeouts);
                        // The first timeout allows another pass and the second ends the loop, so
                        // timeouts give at most two passes. Timeouts do not raise errorCount, so
                        // they never lead to the 12 return.
                        retryAllowed = (++socketTimeouts < 2);
                        doNetworkRetry = true;
                        status = 7;
                    } catch (IOException e) {
                        if(abort.get()) {
                            // An IOException after the abort flag is set reports 519 and is not
                            // retried.
                            status = 519;
                            doNetworkRetry = false;
                        } else {
                            CnCLogger.Log.w("downloadFrag(): IOException: " + e.getMessage());
                            doNetworkRetry = true;
                            String msg = e.getMessage();
                            if(null != msg && msg.contains("ENOENT")) {
                                // repeated file access
                                CnCLogger.Log.w("Blocked on file access: ", e);
                                status = 8;
                            } else if(msg != null && msg.contains("ENOSPC")) {
                                CnCLogger.Log.w("downloadFrag(): IOException: NO SPACE CHECK 1");
                                status = 5;
                            } else {
                                status = 5;
                                try {
                                    ExternalStorageInfo info = ExternalStorageInfo.getInstance();
                                    info.update();
                                    // When the message names neither ENOENT nor ENOSPC, fewer than
                                    // 8192 free bytes keeps status 5, and otherwise the failure
                                    // counts as 7. If the storage check itself throws, status
                                    // stays 5.
                                    if(info.getBytesFree() < 8192) {
                                        CnCLogger.Log.w("downloadFrag(): IOException: NO SPACE CHECK 2");
                                        status = 5;
                                    } else {
                                        status = 7;
                                    }
                                }
                                catch(Throwable t) {
                                    // keep the no-space status
                                }
                            }
                        }
                        // Every IOException outcome ends the loop, because retryAllowed is false
                        // whatever status was picked.
                        retryAllowed = false;
                    } catch (Exception e) {
                        CnCLogger.Log.w("downloadFrag(): Network problem -- Received a network error: " + e.getMessage());
                        errorCount++;
                        final double byteReadsInAttempt = fragment.getCurrentSize() - currentSize;
                        retryState.bytesRead = (long) byteReadsInAttempt;
                        // A generic failure is retried only when that attempt moved the fragment's
                        // size forward. An attempt that read nothing ends the loop with status 7.
                        retryAllowed = byteReadsInAttempt > 0;
                        doNetworkRetry = true;
                        status = 7;
                    } catch (Throwable t) {
                        CnCLogger.Log.w("downloadFrag(): Network problem -- unknown error: " + t.getMessage());
                        errorCount++;
                        final double byteReadsInAttempt = fragment.getCurrentSize() - currentSize;
                        retryState.bytesRead = (long) byteReadsInAttempt;
                        retryAllowed = byteReadsInAttempt > 0;
                        doNetworkRetry = true;
                        status = 7;
                    }

                    // Only the UnknownHost, Exception and Throwable paths count toward this limit.
                    // Example: three failing passes that each read some bytes raise errorCount to
                    // 3 and return 12 here, skipping the completion and status handling below.
                    if (errorCount >= MAX_DOWNLOAD_ERRORS) {
                        CnCLogger.Log.e("c[ " + state.assetId + "] No internet connection: connection not usable");
                        fragment.setDownloadStatus(mapDownloadError(status, true));
                        owner.postSegmentUpdate(vfile, fragment);
                        sendDownloadErrorEvent((long) status);
                        return 12;
                    }

                } while (doNetworkRetry && retryAllowed && !abort.get());
            } else {
                // dummy value so we mark complete
                fragment.setExpectedSize(0);
                fragment.setCurrentSize(0);
                fragment.setContentLength(0);
            }

            // Send notification
            if(status == 0) {
                fragment.markComplete();
            } else {
                fragment.setDownloadStatus(mapDownloadError(status, true));
            }
            // If the segment is in an error state and there is no local file then reset.
            if ((5 == fragment.getDownloadStatus()) && (fragment.getCurrentSize() <= 0)) {
                fragment.setFilePath(null);
            }

            owner.postSegmentUpdate(vfile, fragment);
            // postSegmentComplete runs for every status 0 fragment, even when the size check
            // fails; the mismatch is only logged.
            if(status == 0) {
                if(!owner.isSegmentComplete(fragment)) {
                    CnCLogger.Log.w("Fragment marked complete wrong size");
                }
                owner.postSegmentComplete(vfile, fragment, this);
            }

            return status;
        }

        /**
         * Handle downloads with multiple fragments and encryption keys.
         *
         * @param vfile - The segmented file to download.
         * @param networkPreference - Specifies whether WiFi is connected
         * @param latch - Counted down when the download is finished.
         */
        private void downloadSegmentedFile(IEngVSegmentedFile vfile,
                                           int networkPreference,
                                           CountDownLatch latch) throws IOException {
            int segmentCount = vfile.getTotalSegments();
            CnCLogger.Log.d("Segmented asset has segment count of:  " + segmentCount);

            // A type 8 file with few segments is downloaded segment by segment on this thread.
            if (vfile.segmentedFileType() == 8 && segmentCount < state.config.lowSegmentThreshold) {
                vfile.initDownloadSegmentProvider();
                lowSegmentCount = true;
                counter.set(0);

                AtomicBoolean toAbort = new AtomicBoolean(false);
                try {
                    while (true) {
                        // Segments are fetched one at a time until the provider returns null, and
                        // the first fragment with a nonzero status ends the loop.
                        IEngVirtuosoFileSegment currentFragment = vfile.getNextDownloadSegment(CommonUtil.getApplicationContext());
                        if (currentFragment != null) {
                            int fstatus = 0;
                            // 516 is a throughput drop: download again
                            do {
                                if (fstatus == 516) {
                                    CnCLogger.Log.d("fragment download returned THROUGHPUT_DROP");
                                }
                                fstatus = downloadFragment3(vfile, currentFragment, networkPreference, toAbort);
                                CnCLogger.Log.d("fragment download returned  mstatus: " + counter.get() + " fstatus: " + fstatus);
                                if (cancelled.get()) {
                                    // After a cancellation the fragment's status is replaced by
                                    // lastKillCode, which ends the 516 loop unless that code is
                                    // 516.
                                    fstatus = lastKillCode;
                                }
                            } while (fstatus == 516);

                            counter.set(fstatus);
                            if (fstatus == 0) {
                                // On success the fragment's last status code is copied to the file
                                // and the next fragment is fetched.
                                vfile.setStatusCode(currentFragment.getLastStatusCode());
                                continue;
                            }
                            // toAbort is set after the first failed fragment; the loop then breaks
                            // and the flag is logged in the finally block.
                            toAbort.compareAndSet(false, true);
                        }
                        retryState.count = 0;
                        break;
                    }
                } catch (Exception e) {
                    CnCLogger.Log.e("exception on fragment ", e);
                } finally {
                    CnCLogger.Log.d("worker finished with abort " + toAbort.get() + " mstatus: " + counter.get());
                    CnCLogger.Log.v("Signalling complete");
                    // Counting down in finally releases runDownload's await even when a fragment
                    // throws.
                    latch.countDown();
                }
            } else {
                new SegmentScheduler(vfile, networkPreference, latch).beginDownload();
            }
        }


        /**
         * Allow us to pass back a segmented Asset update if required
         *
         * @param segment
         */
        private void notifySegmentChanged(IEngVSegmentedFile vFile, IEngVirtuosoFileSegment segment) {
            owner.postSegmentedAssetUpdate(vFile, segment, this);
        }

        /**
         * Apply the bundle to the connection.
         *
         * @param connection
         * @param bundle
         */
        private void processConnection(HttpURLConnection connection, Bundle bundle) {
            applyBundleHeaders(connection, bundle);
        }

        /**
         * Log the headers found in a response code.
         *
         * @param set
         */
        private void logHeaders(String prefix, Set<Map.Entry<String, List<String>>> set) {
            // Bail if the debug level isn't enabled.
            if( !CnCLogger.Log.isLevel(CommonUtil.CnCLogLevel.DEBUG) ) {
                return;
            }

            // Print the values.
            StringBuilder b = new StringBuilder();
            // Each header prints as a tab, the key and ":[", then one line per value indented by
            // two tabs, then "]", every line ending in \r\n. A null key, as HttpURLConnection uses
            // for the status line, prints as "null".
            b.append(prefix).append(":\r\n");
            for( Map.Entry<String, List<String>> entry: set ) {
                // Prefix header.
                b.append("\t").append(entry.getKey()).append(":[\r\n");

                // Header values.
                for (String v: entry.getValue()) {
                    b.append("\t\t").append(v).append("\r\n");
                }

                // Suffix for values.
                b.append("]\r\n");
            }

            // Send it out to the log.
            CnCLogger.Log.dev(b.toString());
        }

        /**
         * Fetch remote size from a connection.
         *
         * @param connection
         * @param ignoreTotal when set, the total from Content-Range is not used
         * @return Size of remote asset.
         */
        private long getRemoteSize(URLConnection connection, boolean ignoreTotal) {
            try {
                // A null connection reports size 0 without touching the instrumentation callbacks.
                if(connection == null) {
                    return 0;
                }
                long length;
                long size;
                String size_s;
                String length_s;


                String key = "Content-Length";
                String key2 = "Content-Range";

                // Read the Content-Length header
                InstrumentationCallbacks.requestAboutToBeSent( connection );

                try {
                    // The never-taken throw lets the compiler accept the IOException catch below,
                    // since getHeaderField declares no checked exception.
                    if (false) {
                        throw (IOException) null;
                    }
                    length_s = connection.getHeaderField(key);
                    InstrumentationCallbacks.requestHarvestable( connection );
                }
                catch ( IOException ex) {
                    InstrumentationCallbacks.networkError( connection, ex );
                    throw ex;
                }


                // Read the Content-Range header
                InstrumentationCallbacks.requestAboutToBeSent( connection );

                try {
                    if (false) {
                        throw (IOException) null;
                    }
                    size_s = connection.getHeaderField(key2);
                    InstrumentationCallbacks.requestHarvestable( connection);
                }
                catch ( IOException ex) {
                    InstrumentationCallbacks.networkError( connection, ex);
                    throw ex;
                }

                if( !TextUtils.isEmpty(length_s)) {
                    // A malformed Content-Length is not caught here, unlike the Content-Range
                    // total; it leaves through the outer handler.
                    length = Long.parseLong(length_s.trim());
                }
                else {
                    length = 0;
                }
                if ( !TextUtils.isEmpty(size_s)) {
                    // the part after '/' is the total size
                    String[] bytes = size_s.split("/");
                    if (bytes.length == 2) {
                        String total = bytes[1];
                        try
                        {
                            size = Long.parseLong(total.trim());
                        }
                        catch(NumberFormatException ex)
                        {
                            size = 0;
                        }
                    }
                    else {
                        size = 0;
                    }
                }
                else {
                    size = 0;
                }


                // With Content-Length 100 and Content-Range "bytes 0-99/1000" this returns 1000,
                // or 100 when ignoreTotal is set. With no usable total it falls back to
                // Content-Length, and to 0 when that header is missing.
                if (!ignoreTotal && size > 0) {
                    return size;
                }
                // Size came from the Content Length arg
                return length;
            } catch (Throwable thrown) {
                throw rethrowUnchecked(thrown);
            }
        }

    }

}
