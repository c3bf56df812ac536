/*
 * Holds the downloader's shared state and the helpers that gate download progress work on
 * dependencies. A DownloadState object groups one download's quotas, counters and throughput
 * meters, and RetryState tracks retry attempts. When a dependant task becomes runnable,
 * DependantTaskRunner takes the shared lock, marks the wrapped progress runnable ready and submits
 * it to a pool. DependencyPredicate decides readiness by checking a dependency against the shared
 * dependencies list, which it holds by reference, so later changes to that list affect its
 * answers.
 */
package com.briridor.virtuososdk.download;

/*
 * What stays of a piece of DownloaderImpl, out of the build (see not-built.txt): DownloaderImpl.java
 * holds its members, so only the lines the class does not hold are left here: this piece's own
 * versions of the shared helpers, and of members that the class writes otherwise (mostly with other
 * names).
 */
public final class DownloaderImpl implements DownloaderInterfaces.IDownloader, CpuMonitor.ICpUObserver, RejectedExecutionHandler {
    /**
     * One worker thread at normal priority, so tasks handed to it run one at a time in submission
     * order.
     */
    ExecutorService rejectExecutor = Executors.newSingleThreadExecutor(new CnCThreadFactory("rej", Thread.NORM_PRIORITY));

    //the engine level status
    VirtuosoEngineStatus engineStatus = null;

    /**
     * Per-download quotas, usage counters and meters; every numeric field starts at zero and
     * blocked starts false.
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

        /**
         * Only downloadThroughput is built with an argument (15000L); the other two meters use the
         * default constructor.
         */
        protected DownloadState()
        {
            cellThroughput = new ThroughputMeter();
            longSpeedTracker = new ThroughputMeter();
            downloadThroughput = new ThroughputMeter(15000L);
        }
    }
    private boolean                               paused = false;
    /**
     * A plain ArrayList with no synchronisation of its own; DependencyPredicate reads this same
     * list object.
     */
    List<Dependency>                              dependencies = new ArrayList<>();
    DownloadStop                                  downloadStop = new DownloadStop();
    RetryState                                    retryState = new RetryState();
    private DownloadState                         downloadState;
    private RegistryInstance                      registry;
    private Settings                              settings;
    private CpuMonitor                            cpuMonitor;
    OrderedBlockingDeque<DownloadProgressRunnable> progressQueue;
    CnCThreadPoolExecutor                         progressExecutor;
    ExecutionHook                                 executionHook;

    /**
     * The private constructor means only code inside DownloaderImpl can create a context.
     */
    static class DownloadContext {
        public DownloaderImpl downloader;
        public DownloadThread thread;

        private DownloadContext() {}
    }

    /**
     * Starts inactive, with a zero timestamp and a zero count; only the enclosing class can
     * construct it.
     */
    static class RetryState {
        boolean active = false;
        long timestamp = 0L;
        int count = 0;

        private RetryState() {}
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
            // Any task that is not a DependantTask is dropped without being run or logged.
            if (task instanceof CnCDependancyExecutor.DependantTask) {
                try {
                    lock.lock();

                    // Assumes the wrapped runnable is a DownloadProgressRunnable; any other type
                    // throws ClassCastException.
                    DownloadProgressRunnable runnable = (DownloadProgressRunnable) ((CnCDependancyExecutor.DependantTask) task).Runnable();
                    // Setting the ready flag and submitting happen under the same lock, so other
                    // holders of that lock see both steps together.
                    runnable.setReady(true);
                    executor.submit(runnable);
                } finally {
                    lock.unlock();
                }
            }
        }
    }

    static class DependencyPredicate implements CnCReentrantLock.Predicate {
        private List<Dependency> dependencies;
        @Override
        public boolean complete(Object item) {
            return checkDependencies((Dependency) item);
        }
        public DependencyPredicate(List<Dependency> dependencies) {
            this.dependencies = dependencies;
        }
        /**
         * Returns true when no dependencies are needed, when the list is empty, or when nothing in
         * the list matches; otherwise it stops at the first match. For example, with the list [A,
         * B] and a dependency on B only, A does not match, B matches, and the result is false.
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
                // Logged only when dependencies were needed and none were found still pending.
                if (okToRun) {
                    CnCLogger.Log.dev("Dependancies for " + dependency + "completed ");
                }
            }
            return okToRun;
        }
    }
}
