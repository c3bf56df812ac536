package com.briridor.virtuososdk.download;

/*
 * What stays of a piece of DownloaderImpl, out of the build (see not-built.txt): DownloaderImpl.java
 * holds its members, so only the lines the class does not hold are left here: this piece's own
 * versions of the shared helpers, and of members that the class writes otherwise (mostly with other
 * names). A method of six lines or more keeps only its signature and the lines that differ from the
 * class's method of the same signature; "// ..." stands for lines as they are there.
 */
final public class DownloaderImpl implements DownloaderInterfaces.IDownloader, CpuMonitor.ICpUObserver,
        RejectedExecutionHandler {
    /**
     * This holds the current download thread, or null. Recovery clears it before rebuilding the
     * pools.
     */
    private final AtomicReference<DownloadThread> downloadThread = new AtomicReference<DownloadThread>(null);
    private Bundle extras = new Bundle();
    List<Dependency> pendingTasks = new ArrayList<Dependency>();
    /**
     * Rejected tasks are re-queued on this single thread.
     */
    ExecutorService rejectExecutor = Executors.newSingleThreadExecutor(new CnCThreadFactory("rej", 5));

    static class DownloadContext {
        public DownloadThread thread;
        public DownloaderImpl downloader;

        /**
         * Instances are created only inside the enclosing code.
         */
        private DownloadContext() {
        }
    }

    /**
     * Marks a rejected dependant task as ready and submits it again
     * to the executor that rejected it.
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
            // Only dependant tasks are resubmitted; any other rejected runnable is dropped. The
            // wrapped runnable must be a DownloadProgressRunnable, or the cast throws.
            if (task instanceof CnCDependancyExecutor.DependantTask) {
                final CnCDependancyExecutor.DependantTask dependantTask = (CnCDependancyExecutor.DependantTask) task;
                try {
                    lock.lock();
                    DownloadProgressRunnable runnable = (DownloadProgressRunnable) dependantTask.Runnable();
                    // The task is marked ready before resubmission, and this happens under the
                    // shared lock.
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

        public DependencyPredicate(List<Dependency> dependencies) {
            // The given list is held, not copied, so later changes to it affect the dependency
            // checks.
            this.dependencies = dependencies;
        }

        @Override
        public boolean complete(Object o) {
            final Dependency dependency = (Dependency) o;
            return checkDependencies(dependency);
        }

        public boolean checkDependencies(Dependency d) {
            if (d.needsDependencies()) {
                for (Dependency comparison : dependencies) {
                    if (d.dependsOn(comparison)) {
                        CnCLogger.Log.dev("Dependancy : " + comparison + " not yet complete for " + d);
                        return false;
                    }
                }
                CnCLogger.Log.dev("Dependancies for " + d + "completed ");
            }
            return true;
        }
    }
	
	static class RetryState {
		boolean active = false;
		long bytesRead = 0;
		int count = 0;

		/**
		 * Instances are created only inside the enclosing code.
		 */
		private RetryState() {
		}
	}

    private boolean doResume(boolean userRequested) {
        // ...
            int permission = permissionStatus();
            // ...
                CnCLogger.Log.d("c[ " + downloadState.id + "] New Storage Settings received store_usage[ "
                        // ...
                changeToIdle();
            // ...
                        thread.signal(0, this);
                    // ...
    }

    private boolean doDeletionComplete(int deletedId) {
        // ...
                            prepareKill(this);
                            // ...
                                thread.signal(reason, this);
                            // ...
                        changeToError();
                    } else {
                        CnCLogger.Log.dev("do deletionComplete in blocked state does not have valid items in queue.");
                        updateStatus(1, new Bundle(), true);
                    // ...
                    changeToIdle();
                    // ...
    }

    private boolean doFlushEnd() {
        CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler c[ " + downloadState.id + "] doFlushEnd+");
        // ...
                changeToIdle();
                // ...
        CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler c[ " + downloadState.id + "] doFlushEnd-");
        return true;
    }

    private boolean doFlushStart() {
        CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler c[ " + downloadState.id + "] doFlushStart+");
        // ...
                    prepareKill(this);
                    DownloadThread thread = downloadThread.get();
                    if (thread != null) {
                        thread.signal(517, this);
                    // ...
        CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler c[ " + downloadState.id + "] doFlushStart-");
        // ...
    }

    private void doNone() {
        // ...
                if (!startNextDownload()) {
                    // ...
    }
}
