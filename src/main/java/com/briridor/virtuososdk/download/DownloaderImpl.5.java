package com.briridor.virtuososdk.download;

/*
 * What stays of a piece of DownloaderImpl, out of the build (see not-built.txt): DownloaderImpl.java
 * holds its members, so only the lines the class does not hold are left here: this piece's own
 * versions of the shared helpers, and of members that the class writes otherwise (mostly with other
 * names). A method of six lines or more keeps only its signature and the lines that differ from the
 * class's method of the same signature; "// ..." stands for lines as they are there.
 */
public final class DownloaderImpl implements DownloaderInterfaces.IDownloader, CpuMonitor.ICpUObserver,
        RejectedExecutionHandler {
    ExecutorService rejectionExecutor = Executors.newSingleThreadExecutor(new CnCThreadFactory("rej", 5));

    /**
     * The engine status variable
     */
    VirtuosoEngineStatus engineStatus = null;

    List<Dependency> pendingDependencies = new ArrayList<>();
    OrderedBlockingDeque<DownloadProgressRunnable> progressQueue;
    CnCThreadPoolExecutor executor;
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
        /**
         * flag to signal the file completion has already been processed
         */
        private boolean fileCompleting = false;

        /**
         * last request for kill code until response has been processed.
         */
        private Integer lastKillCode = null;

        private void handleFileCompletion(int reason, IEngVAsset asset) {
            // ...
                        owner.objectMessage(3, asset);
                        // ...
                        owner.objectMessage(4, bundle);
                        // ...
                        owner.objectMessage(2, bundle);
                        // ...
                        owner.objectMessage(4, bundle);
                        // ...
                        owner.objectMessage(4, bundle);
                        // ...
                        owner.objectMessage(1, bundle);
                        // ...
                        owner.objectMessage(1, bundle);
                        // ...
                        owner.objectMessage(6, bundle);
                        // ...
                        owner.objectMessage(4, bundle);
                        // ...
                        owner.objectMessage(4, bundle);
                        // ...
        }
    }
}
