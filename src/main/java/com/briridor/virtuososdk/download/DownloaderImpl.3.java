package com.briridor.virtuososdk.download;

/*
 * What stays of a piece of DownloaderImpl, out of the build (see not-built.txt): DownloaderImpl.java
 * holds its members, so only the lines the class does not hold are left here: this piece's own
 * versions of the shared helpers, and of members that the class writes otherwise (mostly with other
 * names). A method of six lines or more keeps only its signature and the lines that differ from the
 * class's method of the same signature; "// ..." stands for lines as they are there.
 */
public final class DownloaderImpl implements DownloaderInterfaces.IDownloader, CpuMonitor.ICpUObserver, RejectedExecutionHandler {
	/**
	 * A work item is complete when it depends on none of the listed items; an empty list makes
	 * every item complete.
	 */
	static class DependencyPredicate implements CnCReentrantLock.Predicate {
		private List<Dependency> dependencies;
		
		@Override
		public boolean complete(Object result) {
			return checkDependencies((Dependency)result);
		}
		
		public DependencyPredicate (List<Dependency>dependencies) {
			this.dependencies = dependencies;
		}

		public boolean checkDependencies(Dependency workItem) {
			/* items that do not need dependencies are always complete */
			if (!workItem.needsDependencies()) {
				return true;
			}
			
			for (Dependency thisItem: dependencies){			
				if (workItem.dependsOn(thisItem)) {
					CnCLogger.Log.dev("Dependancy : " + thisItem + " not yet complete for " + workItem);
					return false;
				}
			}	
			CnCLogger.Log.dev("Dependancies for " + workItem + "completed " );
			return true;
		}
	}
	
	static class DependantTaskRunner implements Runnable {
		private final Runnable task;
		private final ThreadPoolExecutor executor;
		private final CnCReentrantLock lock;
		
		DependantTaskRunner(Runnable runnable, ThreadPoolExecutor executor, CnCReentrantLock lock) {
			this.task = runnable;
			this.executor = executor;
			this.lock = lock;
		}

		@Override
		public void run() {
			// Only dependant-task wrappers are handled; other runnables are dropped. The wrapped
			// runnable must be a DownloadProgressRunnable or the cast throws.
			if (task instanceof CnCDependancyExecutor.DependantTask) {
				try {
					// Marking ready and submitting happen under the lock so waiters on the
					// dependency condition see both together.
					lock.lock();
					DownloadProgressRunnable runnable =(DownloadProgressRunnable)((CnCDependancyExecutor.DependantTask)task).Runnable();
					/* mark the runnable as ready */
					runnable.setReady(true);
					/* hand the runnable to the executor */
					executor.submit(runnable);
				}
				finally {
					lock.unlock();
				}
			}		
		}
		
	}

	private boolean requestDownload() {
		CnCLogger.Log.i("requestDownload+");
		if (this.downloadState.flushing) {
			// ...
				this.downloadState.progressTracker.setSegmentProgressRate(itemBundle.getInt("segment_download_progress_rate"));
			// ...
				expiryTime = PermissionManager.effectiveExpiry(asset.getEad(), asset.getEap(), asset.getEndWindow(),
						asset.getCompletionTime(), asset.getFirstPlayTime());
				// ...
	}

	public void cleanup(final DownloaderInterfaces.IDownloaderCleanupObserver observer) {
		// ...
				hook.release();
				// ...
	}
	
	/**
	 * Shared by the downloader and its download thread; requestDownload resets the quota and usage
	 * fields for each new download.
	 */
	public static final class DownloadState {
		Context context;
		ProgressTracker progressTracker;
		DownloaderInterfaces.DownloaderObserver observer;
		Assets assets;
		String assetId;
		long startTime;
		double currentStorage = 0.0;
		double allowedStorage = 0.0;
		double allowedCellQuota = 0.0;
		double cellUsed = 0.0;
		double currentCell = 0.0;
		double cellRate = 0.0;
		boolean flushing = false;
		/* maximum number of segment errors allowed */
		int maxSegmentErrors = 0;
		int segmentCount = 0;	
		long lastUpdateTime = 0L;
		ThroughputMeter cellThroughput = new ThroughputMeter();
		ThroughputMeter longSpeedTracker = new ThroughputMeter();
		ThroughputMeter downloadThroughput = new ThroughputMeter(15000L);
		
		protected DownloadState() {
		}
	}
	
	ExecutorService rejectExecutor = Executors.newSingleThreadExecutor(new CnCThreadFactory("rej", 5));
	ExecutorService serviceExecutor = Executors.newSingleThreadExecutor(new CnCThreadFactory("svc", 5));
	/**
	 * Holds at most one download thread; null means no download is running.
	 */
	private final AtomicReference<DownloadThread> downloadThread = new AtomicReference<DownloadThread>(null);
	long expiryTime = 0L;
	List<Dependency> dependencies = new ArrayList<Dependency>();
	
	static class RetryState {
		boolean active = false;
		long bytesRead = 0L;
		int count = 0;
		
		private RetryState() {
		}
	}
	
	/**
	 * Payload of the what=3 restart message.
	 */
	static class DownloadContext {
		public DownloaderImpl downloader;
		public DownloadThread thread;
		
		private DownloadContext() {	
		}
	}
}
