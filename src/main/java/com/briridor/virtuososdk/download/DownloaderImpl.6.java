package com.briridor.virtuososdk.download;

/*
 * What stays of a piece of DownloaderImpl, out of the build (see not-built.txt): DownloaderImpl.java
 * holds its members, so only the lines the class does not hold are left here: this piece's own
 * versions of the shared helpers, and of members that the class writes otherwise (mostly with other
 * names). A method of six lines or more keeps only its signature and the lines that differ from the
 * class's method of the same signature; "// ..." stands for lines as they are there.
 */
/**
 * Implementation of the downloader.
 */
public final class DownloaderImpl implements DownloaderInterfaces.IDownloader, CpuMonitor.ICpUObserver, RejectedExecutionHandler
{
	/** Number of download errors allowed before giving up */
	public static Integer MAX_DOWNLOAD_ERRORS = 3;

	/**
	 * Pairs a downloader with the thread running one of its downloads; only this file's own code
	 * can create one, through the private constructor.
	 */
	static class DownloadContext
	{
		public DownloaderImpl downloader;
		public DownloadThread thread;

		private DownloadContext() {}
	}

	/**
	 * Marks the runnable of a dependant task as ready and submits it to the executor.
	 */
	static class DependantTaskRunner implements Runnable
	{
		private final ThreadPoolExecutor executor;
		private final Runnable task;
		private final CnCReentrantLock lock;

		/**
		 * The lock should be the same one that guards the dependency lists, so that marking ready
		 * and submitting happen together with respect to them.
		 */
		DependantTaskRunner(Runnable task, ThreadPoolExecutor executor, CnCReentrantLock lock)
		{
			this.task = task;
			this.executor = executor;
			this.lock = lock;
		}

		@Override
		public void run()
		{
			// Plain runnables are ignored. A DependantTask must wrap a DownloadProgressRunnable,
			// or the cast below throws.
			if(task instanceof CnCDependancyExecutor.DependantTask) {
				try
				{
					lock.lock();

					// The runnable is flagged ready before it is submitted, so the executor never
					// receives it in the not-ready state.
					DownloadProgressRunnable progRunnable = (DownloadProgressRunnable)((CnCDependancyExecutor.DependantTask) task).Runnable();
					progRunnable.setReady(true);
					executor.submit(progRunnable);
				}
				finally
				{
					lock.unlock();
				}
			}
		}
	}

	/**
	 * DependencyPredicate
	 *
	 * Check to see if all the dependencies are completed for a single task.
	 */
	static class DependencyPredicate implements CnCReentrantLock.Predicate
	{
		private List<Dependency> dependencies;

		/**
		 * The list is held by reference, so later additions and removals by the caller change what
		 * the predicate sees.
		 */
		public DependencyPredicate(List<Dependency> dependencies)
		{
			this.dependencies = dependencies;
		}

		@Override
		public boolean complete(Object o)
		{
			return checkDependencies((Dependency)o);
		}

		/**
		 * Checks whether the dependencies of a single task are complete.
		 * @param dependancy The single dependancy to check
		 * @return true, if predicate is satisfied
		 */
		public boolean checkDependencies(Dependency dependancy)
		{
			// A task that needs no dependencies passes at once. Otherwise any list entry it
			// depends on blocks it, so every entry counts as not yet complete. An empty list
			// always passes.
			if(dependancy.needsDependencies())
			{
				for(Dependency task : dependencies)
				{
					if(dependancy.dependsOn(task))
					{
						CnCLogger.Log.dev("Dependancy : " + task + " not yet complete for " + dependancy);
						return false;
					}
				}
				CnCLogger.Log.dev("Dependancies for " + dependancy + "completed ");
			}
			return true;
		}
	}

	/** Thread used to download a file to the local store */
	static class DownloadThread extends Thread
	{
		/**
		 * Volatile so a write from another thread is seen here. It is cleared when each download
		 * attempt starts in run().
		 */
		volatile boolean retryRequested = false;
		private final BackplaneSettings settings;
		private Settings appSettings;
		private IEngVAsset item;
		private MemoryMonitor outOfMemoryCheck;

		/**
		 * run() counts this down once, even after an exception, because its catch swallows
		 * everything. A waiter also needs the second count from somewhere else.
		 */
		private CountDownLatch completionLatch = new CountDownLatch(2);

		public void run()
		{
			// ...
				outOfMemoryCheck.updateTotals(state.context);
				CnCLogger.Log.i("Start run download Memory on " + item.getUuid() + "  " + outOfMemoryCheck.toString());
				// A non-numeric http.maxConnections property throws NumberFormatException here,
				// which ends the run through the catch below.
				configureHttpConnections(DownloadSpec.Instance().getMaxDownloadThreads(appSettings));
			// by pass
				if ( item.getDownloadStatus() != 11 ) 
				// ...
					int permissionErrorCode = item.getDownloadPermissionCode();
					if (!settings.getBackplaneFeatureDisabled() && (hasDownloadLimits() || item.getAssetDownloadLimit() > -1) && permissionErrorCode <= -1)
					{
						DownloadStartPermissionRequest permissionRequest = new DownloadStartPermissionRequest(state.context, state.assetId, item.getAssetId(), item.getUuid(), item.getAssetDownloadLimit());
						// ...
					item.setDownloadPermissionCode(permissionErrorCode);
					// The status from before it is overwritten with 2; it decides the 518 override
					// after the download.
					int cachedCode = item.getDownloadStatus();
					item.setDownloadStatus(2);
					item.setPermissionResponse(permission);
					owner.objectMessage(1, item);
					// ...
							item.setDownloadPermissionCode(-1);
							// ...
						owner.postAssetComplete(item, downloadErrorCode, this);
					// ...
						state.progressTracker.setThrottle(VirtuosoContentBox.getThrottleDownload(CommonUtil.getApplicationContext(), state.assetId));
						// ...
										CnCLogger.Log.d("Downloader overriding completion state due to repetitive network errors on asset: " + item.getAssetId());
										// ...
						owner.postAssetSanityCheck(item,retCode, this);
					// ...
					owner.postAssetComplete(item,13,this);
				// ...
		}

		private int downloadWithRetries() {
			// ...
				if (!settings.getBackplaneFeatureDisabled())
				// ...
					CnCLogger.Log.w("tryDownloadItem(): Network failure -- trying again for item: " + item.getAssetURL());
					// ...
					dlReturnCode = downloadItem();
					// ...
		}

		private void sendDownloadStartEvent()
		{
			// ...
			IEngVEvent virtuosoEvent = InterfaceFactory.virtuosoEvent("download_start", item.getAssetId(), networkType);
			virtuosoEvent.setData((long) item.getCurrentSize());
			event.addEvent(virtuosoEvent);
		}

		private void sendDownloadCompleteEvent(int error)
		{
			// ...
			IEngVEvent virtuosoEvent = InterfaceFactory.virtuosoEvent("download_complete", item.getAssetId(), networkType);
			virtuosoEvent.setData((long) item.getCurrentSize());
			event.addEvent(virtuosoEvent);
		}

		private void sendDownloadErrorEvent(long error)
		{
			// ...
			IEngVEvent virtuosoEvent = InterfaceFactory.virtuosoEvent("download_error", item.getAssetId(), networkType);
			virtuosoEvent.setData((long) item.getCurrentSize());
			// ...
		}

		private int downloadFile(int fileSequence, AtomicBoolean cancelled) throws Exception
		{
			// ...
				double bytes = item.getCurrentSize();
				try {
					dlReturnCode = download((IEngVFile) item, fileSequence, cancelled);
					// ...
						dlReturnCode = download((IEngVFile) item, fileSequence, cancelled);
					// ...
							dlReturnCode = download((IEngVFile) item, fileSequence, cancelled);
							// ...
					retryState.bytesRead = (long) (item.getCurrentSize() - bytes);
					bytesGot = item.getCurrentSize() - bytes > 0;
					// ...
						retryState.bytesRead = (long) (item.getCurrentSize() - bytes);
						bytesGot = item.getCurrentSize() - bytes > 0;
						// ...
					retryState.bytesRead = (long) (item.getCurrentSize() - bytes);
					bytesGot = item.getCurrentSize() - bytes > 0;
					// ...
					// The mapped status is recorded on the item before giving up, so its blocked
					// state matches the last error.
					item.setDownloadStatus(
							// ...
		}
	}

	/** The downloader thread */
	private final AtomicReference<DownloadThread> downloadThread = new AtomicReference<DownloadThread>(null);
	
	/** The current no of active downloads */
	int activeDownloads = 0;
	
	/** Executor for handling rejected tasks */
	ExecutorService rejectExecutor = Executors.newSingleThreadExecutor(new CnCThreadFactory("rej", Thread.NORM_PRIORITY));

	/** The class which supplies info */
	private DownloaderInterfaces.DownloadProvider downloadProvider;

	/** Queued messages */
	private final List<Message> messageQueue = new ArrayList<Message>();			

	/** Wait-able lock */	
	CnCReentrantLock lock;

	/** Hook for the thread pool */
	DependencyHook hook;

	/** Executor for running download tasks */
	ExecutorService downloadExecutor;

	/**
	 * Tracks consecutive failures and bytes read on the last attempt. The downloader keeps its own
	 * instance, and each download thread holds its own reference.
	 */
	static class RetryState {
		boolean active = false;
		int count = 0;
		long bytesRead = 0;

		private RetryState() {}
	}
}
