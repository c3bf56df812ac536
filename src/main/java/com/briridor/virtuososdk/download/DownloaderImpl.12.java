/*
 * Holds helper types that a downloader uses to release queued download tasks once their
 * dependencies allow it. DependencyPredicate decides whether a Dependency still waits on any entry
 * in a given list. DependantTaskRunner, under a shared lock, marks the wrapped progress runnable
 * ready and hands it to a thread pool. DownloadContext and RetryState are plain holders for
 * per-download state.
 */
package com.briridor.virtuososdk.download;

/*
 * What stays of a piece of DownloaderImpl, out of the build (see not-built.txt): DownloaderImpl.java
 * holds its members, so only the lines the class does not hold are left here: this piece's own
 * versions of the shared helpers, and of members that the class writes otherwise (mostly with other
 * names).
 */
public final class DownloaderImpl implements DownloaderInterfaces.IDownloader, CpuMonitor.ICpUObserver, RejectedExecutionHandler
{
    ExecutorService rejectExecutor = Executors.newSingleThreadExecutor(new CnCThreadFactory("rej", Thread.NORM_PRIORITY));

    // Monitors
    private BatteryMonitor batteryMonitor;

    // DownloadProvider interface
    private DownloaderInterfaces.DownloadProvider downloadProvider;

    // Our current download thread
    private final AtomicReference<DownloadThread> downloadThread = new AtomicReference<DownloadThread>(null);

    // download context holder
    static class DownloadContext
    {
        public DownloaderImpl downloader;
        public DownloadThread thread;

        private DownloadContext()
        {
        }
    }

    /**
     * Acts only when the task is a DependantTask; any other Runnable makes run() a no-op.
     */
    static class DependantTaskRunner implements Runnable{
        private final Runnable task;
        private final ThreadPoolExecutor executor;
        private final CnCReentrantLock lock;

        DependantTaskRunner(Runnable task, ThreadPoolExecutor executor, CnCReentrantLock lock)
        {
            this.task = task;
            this.executor=executor;
            this.lock=lock;
        }

        @Override
        public void run()
        {
            if(task instanceof CnCDependancyExecutor.DependantTask)
            {
                try
                {
                    // Marking ready and submitting happen under the shared lock, so other holders
                    // of that lock see the runnable as ready and queued together.
                    lock.lock();
                    // The unwrapped runnable must be a DownloadProgressRunnable; any other type
                    // throws ClassCastException, and the finally block still releases the lock.
                    DownloadProgressRunnable dpr = (DownloadProgressRunnable)((CnCDependancyExecutor.DependantTask) task).Runnable();
                    dpr.setReady(true);
                    executor.submit(dpr);
                }
                finally
                {
                    lock.unlock();
                }
            }
        }

    }

    /**
     * A new instance starts inactive with zero bytes read and a zero retry count.
     */
    static class RetryState
    {
        boolean active = false;
        long bytesRead = 0;
        int count = 0;

        private RetryState()
        {
        }
    }

    static class DependencyPredicate implements CnCReentrantLock.Predicate
    {
        private List<Dependency> dependencies;

        @Override
        public boolean complete(Object object)
        {
            // The object must be a Dependency, or the cast throws.
            return checkDependencies((Dependency)object);
        }

        public DependencyPredicate(List<Dependency> dependencies)
        {
            this.dependencies = dependencies;
        }

        /**
         * Returns false at the first list entry this dependency depends on, and true otherwise;
         * with an empty list, or when needsDependencies() is false, the result is true.
         */
        public boolean checkDependencies(Dependency dependency)
        {
            if(dependency.needsDependencies())
            {
                for(Dependency val : dependencies)
                {
                    if(dependency.dependsOn(val))
                    {
                        CnCLogger.Log.dev("Dependancy : "+val + " not yet complete for "+ dependency);
                        return false;

                    }
                }
                CnCLogger.Log.dev("Dependancies for "+dependency+"completed ");
            }
            return true;
        }
    }
}
