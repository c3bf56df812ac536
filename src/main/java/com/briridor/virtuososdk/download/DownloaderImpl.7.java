package com.briridor.virtuososdk.download;

/*
 * What stays of a piece of DownloaderImpl, out of the build (see not-built.txt): DownloaderImpl.java
 * holds its members, so only the lines the class does not hold are left here: this piece's own
 * versions of the shared helpers, and of members that the class writes otherwise (mostly with other
 * names). A method of six lines or more keeps only its signature and the lines that differ from the
 * class's method of the same signature; "// ..." stands for lines as they are there.
 */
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

        private int runDownload() throws Exception  {
            // ...
                state.longSpeedTracker.markStart();
                state.downloadThroughput.markStart();
                state.cellThroughput.reset();
                state.cellThroughput.markStart();
                // Select the appropriate download routine for item based on contentType
                // ...
                    throw new RuntimeException("Invalid item for download");
                // ...
        }

        private int downloadFragmentWithRetries(IEngVSegmentedFile vfile,
                                             IEngVirtuosoFileSegment fragment,
                                             int networkPreference,
                                             AtomicBoolean abort) {
            // ...
                        status = downloadFragment2(fragment, networkPreference, abort);
                        // ...
                            status = downloadFragment2(fragment, networkPreference, abort);
                        // ...
                            status = downloadFragment2(fragment, networkPreference, abort);
                            // ...
        }

        private void downloadSegmentedFile(IEngVSegmentedFile vfile,
                                           int networkPreference,
                                           CountDownLatch latch) throws IOException {
            // ...
            if (vfile.segmentedFileType() == 8 && segmentCount < state.config.lowSegmentThreshold) {
                // ...
        }
    }
}
