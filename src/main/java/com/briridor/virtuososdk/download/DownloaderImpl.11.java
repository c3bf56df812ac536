package com.briridor.virtuososdk.download;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.briridor.virtuoso.net.security.VSInternalExtension;
import com.briridor.virtuososdk.database.impl.provider.BackplaneSettings;
import com.briridor.virtuososdk.database.impl.provider.EventInstance;
import com.briridor.virtuososdk.database.impl.provider.Settings;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCDependancyExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadFactory;
import com.briridor.virtuososdk.internal.interfaces.concurrent.INamedRunnable;
import com.briridor.virtuososdk.internal.interfaces.concurrent.NamedRunnable;
import com.briridor.virtuososdk.internal.interfaces.concurrent.OrderedBlockingDeque;
import com.briridor.virtuososdk.monitor.BatteryMonitor;
import com.briridor.virtuososdk.monitor.CpuMonitor;
import com.briridor.virtuososdk.monitor.MemoryMonitor;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public final class DownloaderImpl implements DownloaderInterfaces.IDownloader, CpuMonitor.ICpUObserver, RejectedExecutionHandler {

	ExecutorService rejectExecutor = Executors.newSingleThreadExecutor(new CnCThreadFactory("rej", 5));

	VirtuosoEngineStatus engineStatus = null;

	private final AtomicReference<DownloadThread> downloadThread = new AtomicReference<>(null);

	int activeDownloads = 0;

	/**
	 * Pending task lists, guarded by {@link #lock}.
	 */
	List<Dependency> pendingTasks = new ArrayList<>();
	List<Dependency> dependencies = new ArrayList<>();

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

	private BackplaneSettings backplaneSettings;

	private DownloaderInterfaces.DownloadProvider downloadProvider;

	CpuMonitor.CpuInfo cpuInfo;
	ExecutorService downloadExecutor;
	OrderedBlockingDeque<DownloadProgressRunnable> progressQueue;
	CnCReentrantLock lock;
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

		private AtomicInteger counter = new AtomicInteger();

		private AtomicBoolean cancelled = new AtomicBoolean(false);

		// The last returned kill status of the download thread running the current file
		private Integer lastKillCode = null;

		private List<Integer> codeHistory = new ArrayList<>();

		private long lastCheckTime = 0L;

		private final Object monitorLock = new Object();

		private boolean lowSegmentCount = false;

		volatile boolean retryRequested = false;

		/**
		 * The latch waits for two countdowns.
		 */
		private CountDownLatch completionLatch = new CountDownLatch(2);

		private DownloaderImpl owner;

		private final DownloadState state;

		private final RetryState retryState;

		private final DownloadStop downloadStop;

		private Bundle extras;

		private CpuMonitor.CpuInfo cpuInfo;

		private EventInstance event;

		// The asset we're currently downloading.
		private IEngVAsset asset;

		private MemoryMonitor memoryMonitor;

		private VSInternalExtension securityExtension;

		private synchronized void reportCellQuota(final int cellUsage, boolean force) {
			// Add the cell data so far to the counter.
			state.segmentCount += cellUsage;

			// report at most every 30 seconds unless forced
			if (TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - state.lastUpdateTime) > 30L || force) {

				// reset the timer before making the notification.
				state.lastUpdateTime = System.nanoTime();
				// The total is taken and cleared before the notification, so usage added later
				// goes into the next report.
				final int cu = state.segmentCount;
				// clear the download count
				state.segmentCount = 0;

				// The observer is copied to a local so that the background thread uses the one
				// seen here, even if state.observer changes.
				final DownloaderInterfaces.DownloaderObserver ob = state.observer;
				if (ob == null) {
					CnCLogger.Log.w("Cannot send a quota update, observer removed!");
					return;
				}
				// The observer is called on a new thread so the downloading caller is not blocked.
				new Thread(new Runnable() {
					@Override
					public void run() {
						Bundle info = new Bundle();
						info.putInt("bearer", 2);
						info.putInt("bearer_action", 1);
						info.putInt("bearer_data_usage", cu);
						CnCLogger.Log.d("Sending cell quota update: " + cu);
						ob.quotaUpdate(DownloadThread.this.owner, info);
					}
				}).start();
			}
		}

		/**
		 * Helper call to update current size information which is used when calculating completion stats.
		 */
		private void updateCurrentSize(double sz) {
			// Only type 1 assets track current size. Other types are left unchanged.
			if (asset.getType() == 1) {
				asset.setCurrentSize(sz);
				owner.postAssetUpdate(asset, this);
			}
		}

		private void markDownloading() {
			asset.setDownloadStatus(1);
			lastCheckTime = System.currentTimeMillis();
			owner.objectMessage(37, asset);
		}

		private void updateStatus(int status) {
			asset.setDownloadStatus(status);
			notifyUpdate();
		}

		private void notifyUpdate() {
			lastCheckTime = System.currentTimeMillis();
			owner.objectMessage(2, asset);
		}

		private String extractFileName(URLConnection conn) {
			String newFN = null;
			InstrumentationCallbacks.requestAboutToBeSent(conn);
			String contentDisp = conn.getHeaderField("Content-Disposition");
			InstrumentationCallbacks.requestHarvestable(conn);
			if (!TextUtils.isEmpty(contentDisp)) {
				int index = contentDisp.indexOf("filename=");
				// Starting at index + 10 skips the nine characters of "filename=" plus the opening
				// quote. For example, in attachment; filename="a.mp4" the match is at 12, so the
				// cut starts at 22 and yields a.mp4 after the closing quote is removed. A match at
				// index 0 is ignored.
				if (index > 0 && (index = index + 10) < contentDisp.length()) {
					newFN = contentDisp.substring(index);
					newFN = newFN.trim();
					newFN = newFN.substring(0, newFN.indexOf('\"'));
				}
			}
			return newFN;
		}

		private String fixUrl(String url) {
			// test to see if it's valid
			try {
				// A URL that already converts to a URI is returned unchanged. Otherwise it is
				// rebuilt from scheme, authority, path and query.
				new URL(url).toURI();
			} catch (Exception e) {
				CnCLogger.Log.w("Illegal URL attempting to fix: " + url);
				Uri.Builder builder = new Uri.Builder();
				try {
					Uri current = Uri.parse(url);
					String scheme = current.getScheme();
					String ssp = current.getAuthority();
					String path = current.getPath();
					builder.scheme(scheme).authority(ssp).path(path);
					for (String k : getQueryKeys(current)) {
						String v = current.getQueryParameter(k);
						// Each value is decoded and then re-encoded by appendQueryParameter. Only
						// the first value of a repeated key is kept.
						builder.appendQueryParameter(k, Uri.decode(v));
					}
					url = builder.toString();
					CnCLogger.Log.w("Fixed URL: " + url);
				} catch (Exception ce) {
					// If rebuilding fails, the original string is returned as is.
					return url;
				}
			}
			return url;
		}

		private Set<String> getQueryKeys(Uri uri) {
			Set<String> keys = new HashSet<String>();
			if (null == uri) return keys;
			String[] query = uri.getQuery().split("&");
			if (null == query) return keys;

			for (String param : query) {
				String[] pair = param.split("=");
				if (null == pair) continue;
				// The key is the text before the first '='. Repeated keys collapse into one entry
				// of the set.
				String key = pair[0];
				keys.add(key);
			}
			return keys;
		}

		// Maps a completion marker and its detail code to a download status.
		private int mapStatus(int marker, int status) {
			// Marker 0 with status 2, 3 or 4 maps to 15, 16 or 17. Any other status with marker 0,
			// and marker 6, give 18. Unlisted markers give 14.
			switch (marker) {
				case 0:
					if (status == 2) {
						return 15;
					}
					if (status == 3) {
						return 16;
					}
					if (status == 4) {
						return 17;
					}
					break;
				case 1:
					return 1;
				case 2:
					return 3;
				case 3:
					return 4;
				case 4:
					return 5;
				case 5:
					return 2;
				case 6:
					break;
				case 7:
					return 7;
				case 8:
					return 19;
				default:
					return 14;
			}
			return 18;
		}

		// Maps a download result code to a download status.
		private int mapDownloadError(int status, boolean mapped) {
			// Unlisted result codes map to 1.
			switch (status) {
				case 515:
					return 5;
				case 518:
					return 4;
				case 0:
					return 10;
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
					return 1;
				case 6:
					return 4;
				case 7:
					return 3;
				case 8:
					return 5;
				case 9:
					return 6;
				case 10:
					return 7;
				case 12:
					return 3;
				case 13:
				case 17:
					return 11;
				case 14:
				case 18:
				case 15:
					return 1;
				case 16:
					return 5;
				case 19:
					return 12;
				case 20:
					return 13;
				case 21:
					return 14;
				case 23:
					return 16;
				case 24:
					return 17;
				default:
					return 1;
			}
		}

		class SegmentScheduler {

			/**
			 * Ids of the segments of the current file that have already been handed to a worker.
			 */
			private final HashSet<Integer> loadedSegmentIds = new HashSet<Integer>(DownloadSpec.Instance().getMaxPreparedThreads() * 2);

			private IEngVSegmentedFile segmentedFile;
			private int priority;
			private AtomicBoolean aborted = new AtomicBoolean(false);
			private CountDownLatch completionLatch;
			private final AtomicInteger activeWorkers = new AtomicInteger(0);
			private final AtomicInteger segmentCounter = new AtomicInteger(0);
			private final AtomicInteger preparedCount = new AtomicInteger(0);

			// Lock held while waiting for a free slot
			private final ReentrantLock submitLock = new ReentrantLock();
			// Signalled when a worker finishes
			private final Condition slotAvailable = submitLock.newCondition();

			public SegmentScheduler(IEngVSegmentedFile segmentedFile, int priority, CountDownLatch e) {
				this.segmentedFile = segmentedFile;
				// The error count is reset so that the error budget applies to this run only.
				this.segmentedFile.resetSegmentErrorCount();
				this.priority = priority;
				this.segmentedFile.initDownloadSegmentProvider();
				// This is set when the file has fewer segments than there are worker threads.
				lowSegmentCount = segmentedFile.getTotalSegments() < state.progressTracker.maxWorkerThreads;
				this.completionLatch = e;
			}

			public void runDownloads() {

				CnCLogger.Log.dev(" STARTING DOWNLOAD for total segs " + segmentedFile.getTotalSegments());
				IEngVirtuosoFileSegment fl;

				while ((fl = nextSegment()) != null) {
					// Abort is checked after a segment is fetched, so that segment is dropped
					// without being submitted.
					if (aborted.get()) {
						break;
					}
					// The loaded set is also passed to getNextDownloadSegment, and this check
					// keeps a segment from being handed to two workers.
					if (loadedSegmentIds.contains(fl.getId())) {
						CnCLogger.Log.dev(" Fragment already in loaded set :" + fl.getId());
						continue;
					}
					CnCLogger.Log.dev(" Fragment not loaded adding " + fl.getId() + " to loaded set");
					loadedSegmentIds.add(fl.getId());
					segmentCounter.incrementAndGet();
					final String name = "Segment-dwld_" + segmentedFile.getId() + "_" + fl.getId() + "_" + segmentCounter.get();
					CnCLogger.Log.dev(name + " loading Download runnable " + segmentCounter.get());
					submitSegment(fl, name);
					CnCLogger.Log.dev(name + " loaded Download runnable " + segmentCounter.get());
				}

				// If no segment was ever submitted, no worker will count the latch down, so this
				// loop does it here.
				if (segmentCounter.get() == 0) {
					completionLatch.countDown();
				}

			}

			public void submitSegment(IEngVirtuosoFileSegment fl, final String name) {
				submitLock.lock();
				try {
					// This limits the number of segments created but not yet finished to the max
					// prepared threads. Workers decrement the count and signal slotAvailable when
					// they finish.
					while (preparedCount.get() >= DownloadSpec.Instance().getMaxPreparedThreads()) {
						CnCLogger.Log.dev(name + " waiting max created = " + preparedCount.get());
						slotAvailable.await();
					}

					CnCLogger.Log.dev(name + " creating = " + segmentCounter.get());
					preparedCount.incrementAndGet();
					// The slotAvailable condition and preparedCount are passed as the runnable's
					// lock and queue, which is how a finishing worker releases a slot.
					SegmentDownloadRunnable r = new SegmentDownloadRunnable(completionLatch, fl, segmentedFile, segmentCounter.get(),
							new INamedRunnable.AssetDescriptor(fl.getId(), segmentedFile.getId()), aborted, cancelled, counter, slotAvailable, preparedCount);
					owner.lock.lock();
					// The segment is registered as pending before it is submitted, and the
					// worker's finally block removes the same Dependency, so pendingTasks tracks
					// in-flight segments.
					owner.pendingTasks.add(new Dependency(fl.getId(), 15));
					owner.lock.unlock();
					owner.downloadExecutor.submit(r);

				} catch (Exception e) {
					// ignored
				} finally {
					submitLock.unlock();
				}
			}

			public void beginDownload() {

				// The counter and the CPU peak data are reset before any segment runs, because the
				// workers compare the counter against 0.
				memoryMonitor.updateTotals(state.context);
				CnCLogger.Log.i("Download begin memory: " + memoryMonitor.toString());
				counter.set(0);
				cpuInfo.clearPeakData();

				// The owner is registered as a CPU observer for the length of this download.
				owner.cpuMonitor.addObserver(owner);

				// run the loop and download from it
				runDownloads();

			}

			/**
			 * Synchronized so only one thread can be fetching the next segment at one time.
			 * Returns null when there is nothing more to download.
			 */
			synchronized IEngVirtuosoFileSegment nextSegment() {
				return segmentedFile.getNextDownloadSegment(CommonUtil.getApplicationContext(), this.loadedSegmentIds);
			}

			private int downloadSegment(IEngVirtuosoFileSegment segment, AtomicBoolean abort) {
				return DownloadThread.this.downloadFragment(segmentedFile, segment, priority, abort);
			}

			private boolean isRetryableError(int errcode) {
				// Only codes 6, 8, 9 and 10 allow another attempt within the file's error budget.
				switch (errcode) {
					case 6:
					case 8:
					case 9:
					case 10:
						return true;
					case 7:
					case 12:
						return false;
					default:
						return false;
				}
			}

			class SegmentDownloadRunnable extends NamedRunnable {

				private final CnCReentrantLock runLock = new CnCReentrantLock();

				final CountDownLatch completion;
				final IEngVirtuosoFileSegment segment;
				final IEngVSegmentedFile file;
				final int attempt;
				final AtomicBoolean abortFlag;
				final String runnableName;
				final AtomicInteger activeCounter;
				final AtomicBoolean overrideFlag;
				final Object lock;
				final AtomicInteger queueSize;

				@Override
				public Object Runnable() {
					return getSelf();
				}

				protected SegmentDownloadRunnable(CountDownLatch latch, IEngVirtuosoFileSegment segment, IEngVSegmentedFile file, int attempt, INamedRunnable.AssetDescriptor desc,
						AtomicBoolean abort, AtomicBoolean override, AtomicInteger segmentCount, Object lock, AtomicInteger queue) {
					super("Segment-dwld_" + desc.Parent_Id + "_" + desc.Asset_Id + "_" + attempt + "_", 2, desc, null);
					this.completion = latch;
					this.segment = segment;
					this.file = file;
					this.attempt = attempt;
					this.abortFlag = abort;
					runnableName = Name();
					this.activeCounter = segmentCount;
					this.overrideFlag = override;
					this.lock = lock;
					this.queueSize = queue;
				}

				@Override
				public void run() {

					int status = activeWorkers.incrementAndGet();
					CnCLogger.Log.v(runnableName + " starting runnable actives = " + status + " current: " + attempt);
					CnCLogger.Log.dev(runnableName + " download start free runtime mem kb " + memoryMonitor.getRuntimeFreeKb());
					try {
						if (!abortFlag.get()) {
							int fstatus = 0;

							do {
								if (fstatus == 516) {
									CnCLogger.Log.d("fragment download returned THROUGHPUT_DROP");
								}

								fstatus = downloadSegment(segment, abortFlag);

								CnCLogger.Log.v("fragment download returned abort= " + abortFlag.get() +
										" mstatus: " + activeCounter.get() +
										" fstatus: " + fstatus);

							} while (fstatus == 516 && !abortFlag.get() && !cancelled.get());

							CnCLogger.Log.dev(runnableName + " download end free runtime mem kb " + memoryMonitor.getRuntimeFreeKb());
							CnCLogger.Log.v("fragment download returned abort= " + abortFlag.get() +
									" mstatus: " + activeCounter.get() +
									" fstatus: " + fstatus);

							// After a cancel, the status of the whole thread replaces the
							// segment's own result.
							if (overrideFlag.get()) {
								fstatus = lastKillCode;
							}

							if (!abortFlag.get()) {
								CnCLogger.Log.dev(runnableName + " Updating Download runnable status : " + fstatus);
								if (fstatus != 0) {
									int oldcount = file.getSegmentErrorCount();
									final boolean tryRecovery = isRetryableError(fstatus);
									// Only retryable codes use up the file's error budget; other
									// codes keep the old count and abort at once. For example,
									// with maxSegmentErrors of 3, the fourth retryable failure (sc
									// = 4) ends the file.
									int sc = tryRecovery ? file.incrementAndGetSegmentErrorCount() : oldcount;
									// segment download error
									if ((segment.isEncryptionSegment() || !tryRecovery || state.maxSegmentErrors < sc)
											&& activeCounter.compareAndSet(0, fstatus)) {
										CnCLogger.Log.v("Aborting Updating Download runnable " + runnableName + " status : " + activeCounter.get());
										if (abortFlag.compareAndSet(false, true)) {
											CnCLogger.Log.d("Aborting Updating Download runnable status : " + runnableName);
										}
										file.setStatusCode(segment.getLastStatusCode());
									}
								}
							}

						} else {
							CnCLogger.Log.v("Skipping download on abort");
						}

					} catch (Exception e) {
						CnCLogger.Log.e("exception on fragment ", e);
					} finally {
						owner.lock.lock();
						owner.pendingTasks.remove(new Dependency(segment.getId(), 15));
						owner.lock.unlock();

						// This frees a prepared slot. The signal below wakes a submitSegment call
						// blocked on the limit.
						queueSize.decrementAndGet();
						if (CnCLogger.Log.isLevel(CommonUtil.CnCLogLevel.VERBOSE)) {
							int workers = activeWorkers.get();
							CnCLogger.Log.v("finally for " + runnableName + " active workers @ " + (workers - 1));
						}

						CnCLogger.Log.dev("worker finished with abort " + abortFlag.get() + " mstatus: (" + activeCounter.get() + ") " + CommonUtil.FileDownloadCompletion.FriendlyReason(activeCounter.get()));

						submitLock.lock();
						try {
							slotAvailable.signalAll();
						} finally {
							submitLock.unlock();
						}

						int workers = activeWorkers.decrementAndGet();

						// The latch is counted down only when no worker is running and no prepared
						// task is waiting, so the last worker out signals completion.
						if (workers <= 0) {
							int qs = queueSize.get();
							CnCLogger.Log.dev("ACTIVE WORKERS COMPLETE, queue size: " + qs);
							if (qs <= 0) {
								CnCLogger.Log.dev("Signalling complete from " + runnableName);
								completion.countDown();
							}
						}
					}
				}

				public SegmentDownloadRunnable getSelf() {
					return null;
				}
			}
		}

		static class HostVerifier implements HostnameVerifier {
			private HostVerifier() {}

			@Override
			public boolean verify(String hostname, SSLSession session) {
				// This defers entirely to the platform's default hostname verifier.
				return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
			}
		}
	}
}
