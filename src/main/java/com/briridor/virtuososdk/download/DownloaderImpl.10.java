package com.briridor.virtuososdk.download;

/*
 * What stays of a piece of DownloaderImpl, out of the build (see not-built.txt): DownloaderImpl.java
 * holds its members, so only the lines the class does not hold are left here: this piece's own
 * versions of the shared helpers, and of members that the class writes otherwise (mostly with other
 * names). A method of six lines or more keeps only its signature and the lines that differ from the
 * class's method of the same signature; "// ..." stands for lines as they are there.
 */
public final class DownloaderImpl implements DownloaderInterfaces.IDownloader, CpuMonitor.ICpUObserver,
        RejectedExecutionHandler
{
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

    static class DownloadThread extends Thread
    {
        private final Bundle extras2;
        private long lastCheckTime = 0;

        private int downloadToFile(final InputStream istream, final Object file, final File ostream, double percentSize, int connectionType, boolean isSeg, AtomicBoolean abortFlag) throws Exception
        {
            // ...
                        if( !extras2.getBoolean("enable_download_cell", true)) {
                            // ...
                        if( !extras2.getBoolean("enable_download_wifi", true)) {
                            // ...
        }

        /**
         * Every hostname check is delegated to the platform default verifier, captured once when
         * the class loads.
         */
        static class AcceptAllHostnameVerifier implements HostnameVerifier {
            // ...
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
