package com.briridor.virtuososdk.download;

/*
 * What stays of a piece of DownloaderImpl, out of the build (see not-built.txt): DownloaderImpl.java
 * holds its members, so only the lines the class does not hold are left here: this piece's own
 * versions of the shared helpers, and of members that the class writes otherwise (mostly with other
 * names).
 */
public final class DownloaderImpl implements
		DownloaderInterfaces.IDownloader,
		CpuMonitor.ICpUObserver,
		RejectedExecutionHandler {
	ExecutorService rejectExecutor = Executors.newSingleThreadExecutor(new CnCThreadFactory("rej", Thread.MAX_PRIORITY - 5));

	/**
	 * Used to run the backplane requests
	 */
	ExecutorService serviceExecutor = Executors.newSingleThreadExecutor(new CnCThreadFactory("svc", Thread.MAX_PRIORITY - 5));

	static class DownloadContext {
		public DownloaderImpl downloader;
		public DownloadThread thread;

		private DownloadContext() {}
	}
	
	public static final class DownloadState {
		Context context;
		String assetId;
		Assets assets;
		DownloaderInterfaces.DownloaderObserver observer;
		AssetHolder progressTracker;
		long startTime;
		boolean blocked = false;
		int maxSegmentErrors = 0;
		double allowedStorage = 0;
		double allowedCellQuota = 0;
		// Bytes counted against the allowed storage quota.
		double currentStorage = 0;
		// Storage reserved by storage checks and not yet counted in current storage.
		double cellUsed = 0;
		// Cellular bytes used.
		double currentCell = 0;
		// If we successfully reserve bytes for a download then this tracks how many we took for
		// this download
		double cellRate = 0;
		int segmentCount = 0;
		long lastUpdateTime = 0;
		ThroughputMeter cellThroughput = new ThroughputMeter();
		ThroughputMeter longSpeedTracker = new ThroughputMeter();
		ThroughputMeter downloadThroughput = new ThroughputMeter(15000L);

		protected DownloadState() {}
	}
	List<Dependency> dependencies = new ArrayList<Dependency>();
	OrderedBlockingDeque<DownloadProgressRunnable> progressQueue;
	CnCThreadPoolExecutor downloadExecutor;
	CnCReentrantLock.AwaitableCondition awaitCondition;
	ExecutorHook executorHook;
	
	static class RetryState {
		boolean active = false;
		long  bytesRead = 0;
		int count = 0;

		private RetryState() {}
	}

    /**
     * Holds a reference to the caller's list without copying it, so items removed from that list
     * are seen on the next check.
     */
    static class DependencyPredicate implements CnCReentrantLock.Predicate{
        private List<Dependency> dependencies;

        @Override
        public boolean complete(Object o) {
            return checkDependencies((Dependency) o);
        }

        public DependencyPredicate(List<Dependency> dependencies){
            this.dependencies = dependencies;
        }

        /**
         * A dependency is ready once none of the items still in the list is one it depends on.
         * Items that need no dependencies are always ready.
         */
        public boolean checkDependencies(Dependency d){
            if (d.needsDependencies()) {
                for (Dependency dep : dependencies) {
                    if (d.dependsOn(dep)) {
                        CnCLogger.Log.dev("Dependancy : " + dep + " not yet complete for " + d);
                        return false;
                    }
                }
                CnCLogger.Log.dev("Dependancies for " + d + "completed ");
            }
            return true;
        }
	}
}
