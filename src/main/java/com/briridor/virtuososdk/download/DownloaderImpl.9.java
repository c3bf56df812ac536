package com.briridor.virtuososdk.download;

/*
 * What stays of a piece of DownloaderImpl, out of the build (see not-built.txt): DownloaderImpl.java
 * holds its members, so only the lines the class does not hold are left here: this piece's own
 * versions of the shared helpers, and of members that the class writes otherwise (mostly with other
 * names).
 */
public final class DownloaderImpl implements DownloaderInterfaces.IDownloader, CpuMonitor.ICpUObserver,
        RejectedExecutionHandler
{
    /**
     * Held atomically so the current download thread can be swapped or cleared without taking the
     * lock.
     */
    private final AtomicReference<DownloadThread> activeDownloadThread = new AtomicReference<>(null);
    OrderedBlockingDeque<DownloadProgressRunnable> progressQueue;
    ThreadPoolHook poolHook;

    /**
     * Tracks the most recent attempt: bytesRead is what that attempt added to the file, and active
     * is cleared whenever download() exits.
     */
    static class RetryState
    {
        boolean active = false;
        long bytesRead = 0L;
        int count = 0;

        private RetryState()
        {
        }
    }

    /**
     * Completes only once none of the given dependencies is still pending for the tested entry.
     */
    static class DependencyPredicate implements CnCReentrantLock.Predicate
    {
        private List<DependencyEntry> dependencies;

        /**
         * The lock passes an Object, so anything other than a DependencyEntry fails the cast.
         */
        @Override
        public boolean complete(Object o)
        {
            return isReady((DependencyEntry) o);
        }

        public DependencyPredicate(List<DependencyEntry> dependencies)
        {
            this.dependencies = dependencies;
        }

        public boolean isReady(DependencyEntry entry)
        {
            if (entry.hasDependencies())
            {
                for (DependencyEntry other : dependencies)
                {
                    if (entry.dependsOn(other))
                    {
                        CnCLogger.Log.dev("Dependancy : " + other + " not yet complete for " + entry);
                        return false;
                    }
                }
                CnCLogger.Log.dev("Dependancies for " + entry + "completed ");
            }
            return true;
        }
    }

    static class DownloadThread extends Thread
    {
        private final DownloaderImpl.RetryState retryState;

        /**
         * Hands host name verification over to the platform's default verifier.
         */
        static class AcceptAllHostnameVerifier implements HostnameVerifier
        {
            /**
             * Captured once when the class loads, so a later change to the default verifier is not
             * picked up here.
             */
            private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

            private AcceptAllHostnameVerifier()
            {
            }

            /* (non-Javadoc)
             * @see javax.net.ssl.HostnameVerifier#verify(java.lang.String, javax.net.ssl.SSLSession)
             */
            @Override
            @SuppressLint("BadHostnameVerifier")
            public boolean verify( String host, SSLSession sess )
            {
                return PLATFORM_VERIFIER.verify( host, sess );
            }
        }
    }
}
