package com.briridor.virtuososdk.download;

/*
 * What stays of a piece of DownloaderImpl, out of the build (see not-built.txt): DownloaderImpl.java
 * holds its members, so only the lines the class does not hold are left here: this piece's own
 * versions of the shared helpers, and of members that the class writes otherwise (mostly with other
 * names).
 */
public final class DownloaderImpl implements DownloaderInterfaces.IDownloader, CpuMonitor.ICpUObserver, RejectedExecutionHandler
{
    static class DownloadThread extends Thread {
        /**
         * Verification is delegated to the platform's default hostname verifier, so this accepts
         * exactly what that verifier accepts.
         */
        static class AcceptAllHostnameVerifier implements HostnameVerifier {
            private AcceptAllHostnameVerifier() {}
            @Override
            public boolean verify(final String hostname, final SSLSession session) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        }
    }

    /**
     * Marks the runnable of a pending DependantTask as ready and submits it
     * to the thread pool while holding the lock.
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
            // Runnables that are not DependantTask instances are ignored.
            if (task instanceof CnCDependancyExecutor.DependantTask) {
                try {
                    lock.lock();
                    CnCDependancyExecutor.DependantTask dependantTask = (CnCDependancyExecutor.DependantTask) task;
                    // The wrapped runnable must be a DownloadProgressRunnable, or this throws
                    // ClassCastException. The lock is still released by the finally.
                    DownloadProgressRunnable runnable = (DownloadProgressRunnable) dependantTask.Runnable();
                    // The ready flag is set and the runnable submitted while the lock is held, so
                    // other code holding the same lock sees both changes together.
                    runnable.setReady(true);
                    executor.submit(runnable);
                } finally {
                    lock.unlock();
                }
            }
        }
    }

    /**
     * Decides whether a queued item may run, based on the dependencies in the list it was given.
     */
    static class DependencyPredicate implements CnCReentrantLock.Predicate{
        private List<Dependency> dependancies;

        public DependencyPredicate(List<Dependency> deps)
        {
            // The list is stored by reference, so later changes to the caller's list change what
            // this predicate reports.
            dependancies = deps;
        }

        public boolean checkDependancies(Dependency segment)
        {
            // Non-placeholder items always pass. A placeholder passes only when it depends on none
            // of the listed items; with an empty list it always passes.
            if(segment.isPlaceholder()) {
                for (Dependency segment2 : dependancies) {
                    if (segment.dependsOn(segment2)) {
                        CnCLogger.Log.dev("Dependancy : " + segment2 + " not yet complete for " + segment);
                        return false;
                    }
                }
                CnCLogger.Log.dev("Dependancies for " +segment + "completed ");
            }
            return true;
        }

        @Override
        public boolean complete(Object item) {
            // Items must be Dependency instances, or this throws ClassCastException.
            return checkDependancies((Dependency)item);
        }
    }

    /**
     * bytesRead is overwritten after each fragment download with the bytes that download added.
     */
    static class RetryState {
        boolean active = false;
        long bytesRead = 0;
        int count = 0;

        private RetryState() {}
    }
}
