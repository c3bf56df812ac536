package com.briridor.virtuososdk.download;

/*
 * What stays of a piece of DownloaderImpl, out of the build (see not-built.txt): DownloaderImpl.java
 * holds its members, so only the lines the class does not hold are left here: this piece's own
 * versions of the shared helpers, and of members that the class writes otherwise (mostly with other
 * names).
 */
public final class DownloaderImpl implements DownloaderInterfaces.IDownloader, CpuMonitor.ICpUObserver, RejectedExecutionHandler {
	ExecutorService rejectExecutor = Executors.newSingleThreadExecutor(new CnCThreadFactory("rej", 5));

	/**
	 * Pending task lists, guarded by {@link #lock}.
	 */
	List<Dependency> pendingTasks = new ArrayList<>();

	/**
	 * Download stop flag.
	 */
	DownloadStop downloadStop = new DownloadStop();

	/**
	 * Battery Monitor to detect changes in battery state.
	 */
	private BatteryMonitor batteryMonitor;

	/**
	 * Cpu monitor to detect changes in CPU load.
	 */
	private CpuMonitor cpuMonitor;

	/**
	 * Reference to a {@link com.briridor.virtuososdk.database.impl.provider.Settings}
	 * object for the application.
	 */
	private Settings settings;
	OrderedBlockingDeque<DownloadProgressRunnable> progressQueue;
	CnCReentrantLock.AwaitableCondition dependencyCondition;
	ExecutorHook executorHook;

	static class RetryState {
		boolean active = false;
		int count = 0;
		long bytesRead = 0L;

		private RetryState() {}
	}

	/**
	 * Marks a dependant progress task as ready and submits it to the executor.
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
			// Tasks that are not DependantTask instances are ignored.
			if (task instanceof CnCDependancyExecutor.DependantTask) {
				try {
					lock.lock();
					// The dependant task is marked ready and submitted while holding the lock, so
					// pending-list checks under the same lock see a consistent state.
					DownloadProgressRunnable r = (DownloadProgressRunnable) ((CnCDependancyExecutor.DependantTask) task).Runnable();
					r.setReady(true);
					executor.submit(r);
				} finally {
					lock.unlock();
				}
			}
		}
	}

	/**
	 * Predicate that holds back a task until none of the listed dependencies blocks it.
	 */
	static class DependencyPredicate implements CnCReentrantLock.Predicate {
		private List<Dependency> dependencies;

		@Override
		public boolean complete(Object o) {
			return checkDependencies((Dependency) o);
		}

		/**
		 * The list is held by reference, so later checks see tasks added to or removed from it.
		 */
		public DependencyPredicate(List<Dependency> dependencies) {
			this.dependencies = dependencies;
		}

		public boolean checkDependencies(Dependency dep) {
			// A dependency that needs nothing, or that no listed entry blocks, is complete.
			if (dep.needsDependencies()) {
				for (Dependency check : dependencies) {
					if (dep.dependsOn(check)) {
						CnCLogger.Log.dev("Dependancy : " + check + " not yet complete for " + dep);
						return false;
					}
				}
				CnCLogger.Log.dev("Dependancies for " + dep + "completed ");
			}
			return true;
		}
	}

	static class DownloadThread extends Thread {
		// The last returned kill status of the download thread running the current file
		private Integer lastKillCode = null;

		private List<Integer> codeHistory = new ArrayList<>();

		/**
		 * The latch waits for two countdowns.
		 */
		private CountDownLatch completionLatch = new CountDownLatch(2);

		private final DownloadStop downloadStop;

		// The asset we're currently downloading.
		private IEngVAsset asset;

		private void markDownloading() {
			asset.setDownloadStatus(1);
			lastCheckTime = System.currentTimeMillis();
			owner.objectMessage(37, asset);
		}

		private void notifyUpdate() {
			lastCheckTime = System.currentTimeMillis();
			owner.objectMessage(2, asset);
		}

		class SegmentScheduler {
			private int downloadSegment(IEngVirtuosoFileSegment segment, AtomicBoolean abort) {
				return DownloadThread.this.downloadFragment(segmentedFile, segment, priority, abort);
			}

			class SegmentDownloadRunnable extends NamedRunnable {
				public SegmentDownloadRunnable getSelf() {
					return null;
				}
			}
		}
	}
}
