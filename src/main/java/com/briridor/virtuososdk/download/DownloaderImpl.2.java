package com.briridor.virtuososdk.download;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.database.impl.provider.BackplaneSettings;
import com.briridor.virtuososdk.database.impl.provider.RegistryInstance;
import com.briridor.virtuososdk.database.impl.provider.Settings;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCDependancyExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadFactory;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.Filter;
import com.briridor.virtuososdk.internal.interfaces.concurrent.INamedRunnable;
import com.briridor.virtuososdk.internal.interfaces.concurrent.OrderedBlockingDeque;
import com.briridor.virtuososdk.monitor.CpuMonitor;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;

final public class DownloaderImpl implements DownloaderInterfaces.IDownloader, CpuMonitor.ICpUObserver,
        RejectedExecutionHandler {

	private DownloadState downloadState;
    /**
     * This holds the current download thread, or null. Recovery clears it before rebuilding the
     * pools.
     */
    private final AtomicReference<DownloadThread> downloadThread = new AtomicReference<DownloadThread>(null);
    private HandlerThread messageThread = new HandlerThread("DownloaderMessages");
    private Handler messageHandler;
    private DownloaderInterfaces.DownloadProvider downloadProvider;
    private Bundle extras = new Bundle();
    private boolean paused = false;
    int activeDownloads = 0;
    List<Dependency> pendingTasks = new ArrayList<Dependency>();
    DownloadStop downloadStop = new DownloadStop();
    RetryState retryState = new RetryState();
	private Settings settings;
	private BackplaneSettings backplaneSettings;
	private RegistryInstance registry;
	ExecutorService downloadExecutor;
    OrderedBlockingDeque<DownloadProgressRunnable> downloadQueue;
    /**
     * Rejected tasks are re-queued on this single thread.
     */
    ExecutorService rejectExecutor = Executors.newSingleThreadExecutor(new CnCThreadFactory("rej", 5));
    CnCThreadPoolExecutor threadPool;
	CnCReentrantLock lock;
    CnCReentrantLock.AwaitableCondition condition;
    VirtuosoEngineStatus engineStatus = null;
    DependencyHook hook;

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
        CnCLogger.Log.i("doResume+ " + userRequested);
        // Status 0 is the downloading branch. Every other status checks whether the block can be
        // lifted, and it always ends with a process message.
        if (engineStatus.status() != 0) {
            int permission = permissionStatus();
            if (engineStatus.status() == 4) {
                double allowedCellQuota = downloadProvider.getAllowedCellQuota(this);
                double allowedStorageQuota = downloadProvider.getAllowedStorageQuota(this);
                CnCLogger.Log.d("c[ " + downloadState.id + "] New Storage Settings received store_usage[ "
                        + String.format(Locale.US, "%1$,.2f", Double.valueOf(allowedStorageQuota)) + " ] cell_usage[ "
                        + String.format(Locale.US, "%1$,.2f", Double.valueOf(allowedCellQuota)) + " ]");
                // a block caused by quota is lifted once the matching quota is available again
                boolean quotaAvailable;
                // Permission 4 is lifted by any storage quota, and permission 1 by any cell quota.
                // Permission 0 stays 0, and every other value stays blocked.
                if (permission != 4) {
                    switch (permission) {
                        case 0:
                            quotaAvailable = true;
                            break;
                        case 1:
                            quotaAvailable = allowedCellQuota > 0.0;
                            break;
                        default:
                            quotaAvailable = false;
                            break;
                    }
                } else {
                    quotaAvailable = allowedStorageQuota > 0.0;
                }
                if (quotaAvailable) {
                    permission = 0;
                }
            }
            if (engineStatus.status() == 6) {
                Common.LicenseError licenseState = new CommonUtil.LicenseVerifier(backplaneSettings, registry).verify()
                        .getLicenseState();
                // A license block is lifted only when verification reports error 0.
                if (licenseState.getError() == 0) {
                    permission = 0;
                } else {
                    CnCLogger.Log.d("AUTH FAILURE " + licenseState);
                }
            }
            // An error status is lifted while the queue holds more items than have reached the
            // maximum error count.
            if (engineStatus.status() == 5 && downloadState.assets.getDownloadQueue().maxErroredCount() < downloadState.assets
                    .getDownloadQueue().size()) {
                permission = 0;
            }
            // A resume the user did not request clears a pause (permission 5) by itself.
            if (!userRequested && permission == 5) {
                paused = false;
                permission = 0;
            }
            if (permission == 0) {
                CnCLogger.Log.i("on resume changing to idle");
                changeToIdle();
            } else {
                // An auth failure is recorded only when the backplane authentication status is
                // positive.
                if (permission == 6 && backplaneSettings.getBackplaneAuthenticationStatus() > 0) {
                    if (!userRequested && paused) {
                        paused = false;
                    }
                    setAuthFailure();
                }
                CnCLogger.Log.d("Cannot resume permissions do not allow " + permission);
            }
            sendProcessMessage(this);
        } else {
            // While downloading, a resume only matters when paused. If signalling the thread
            // throws, Resume() is called.
            if (paused) {
                try {
                    DownloadThread thread = downloadThread.get();
                    if (thread != null) {
                        thread.signal(0, this);
                    }
                } catch (Exception e) {
                    CnCLogger.Log.dev("Exception on pause download", e);
                    Resume();
                }
            }
            CnCLogger.Log.w("Currently downloading resume is pointless!");
        }
        CnCLogger.Log.d("doResume-");
        return true;
    }

    private boolean doDeletionComplete(int deletedId) {
        CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler doDeletionComplete+ status: " + engineStatus.status()
                + " received deletion for id: " + deletedId);
        switch (engineStatus.status()) {
            case 0:
                {
                    CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler currently downloading");
                    // This assumes a current download thread exists whenever the status is 0.
                    int id = downloadThread.get().asset.getId();
                    if (deletedId == id) {
                        CnCLogger.Log.w("com.briridor.virtuososdk.DefaultMessageHandler Downloader is still downloading asset "
                                + id + " performing state check");
                        int contentstate = downloadState.assets.getDownloadQueue().contentstate(id);
                        CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler checking current download id: "
                                + id + " state: " + contentstate);
                        // The reason is 17 for content state 3, 16 otherwise, and 515 for state 2.
                        // The state-2 test comes after the others so that it wins: state 2 first
                        // gets 16, then 515.
                        if (contentstate != 0) {
                            prepareKill(this);
                            int reason;
                            if (contentstate == 3) {
                                reason = 17;
                            } else {
                                reason = 16;
                            }
                            if (contentstate == 2) {
                                reason = 515;
                            }
                            CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler sending kill: " + reason);
                            DownloadThread thread = downloadThread.get();
                            if (thread != null) {
                                thread.signal(reason, this);
                            }
                            break;
                        }
                        CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler Not sending kill");
                        break;
                    }
                    CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler Delete not for current download, not sending kill");
                    break;
                }
            case 1:
            case 2:
            case 3:
            case 6:
                CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler state does not need handling doStateVerification:"
                        + engineStatus.status());
                sendProcessMessage(this);
                break;
            case 4:
                {
                    Bundle itemBundle = downloadProvider.getItemBundle(this);
                    // With only error-limited items left, a blocked downloader moves to error.
                    // Otherwise the status becomes 1.
                    if (itemBundle != null && itemBundle.containsKey("JUST_MAX_ERRED_ITEMS")) {
                        changeToError();
                    } else {
                        CnCLogger.Log.dev("do deletionComplete in blocked state does not have valid items in queue.");
                        updateStatus(1, new Bundle(), true);
                    }
                    sendProcessMessage(this);
                    break;
                }
            case 5:
                {
                    Bundle itemBundle = downloadProvider.getItemBundle(this);
                    if (itemBundle != null && itemBundle.containsKey("JUST_MAX_ERRED_ITEMS")) {
                        // While error-limited items remain, the downloader stays in error and
                        // sends no process message.
                        break;
                    }
                    CnCLogger.Log.dev("do deletionComplete in error state does not have valid items to download");
                    changeToIdle();
                    sendProcessMessage(this);
                    break;
                }
            default:
                break;
        }
        CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler doDeletionComplete-");
        return true;
    }

    private boolean doFlushEnd() {
        CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler c[ " + downloadState.id + "] doFlushEnd+");
        int status = engineStatus.status();
        switch (status) {
            case 0:
            case 4:
            case 5:
                changeToIdle();
                sendProcessMessage(this);
                break;
            default:
                break;
        }
        CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler c[ " + downloadState.id + "] doFlushEnd-");
        return true;
    }

    private boolean doFlushStart() {
        CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler c[ " + downloadState.id + "] doFlushStart+");
        boolean verifyState;
        switch (engineStatus.status()) {
            case 0:
                try {
                    prepareKill(this);
                    DownloadThread thread = downloadThread.get();
                    if (thread != null) {
                        thread.signal(517, this);
                    }
                    // After a successful kill signal, no process message is sent here. One is sent
                    // only if signalling threw or the status was not 0.
                    verifyState = false;
                } catch (Exception e) {
                    CnCLogger.Log.d("com.briridor.virtuososdk.DefaultMessageHandler Exception on sending kill", e);
                    verifyState = true;
                }
                CnCLogger.Log.i("Not a valid state for requesting sending kill:" + engineStatus.status());
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                verifyState = true;
                CnCLogger.Log.i("Not a valid state for requesting sending kill:" + engineStatus.status());
                break;
            default:
                verifyState = true;
                break;
        }
        CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler c[ " + downloadState.id + "] doFlushStart-");
        if (verifyState) {
            sendProcessMessage(this);
        }
        return true;
    }

    private void doNone() {
        CnCLogger.Log.i("doNone+ status:" + engineStatus.status());
        // State is refreshed only when not blocked, and a download is started only from status 1.
        if (!downloadState.blocked) {
            refreshState();
        }
        switch (engineStatus.status()) {
            case 0:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                CnCLogger.Log.i("Not a valid state for requesting download. state:" + engineStatus.status());
                break;
            case 1:
                if (!startNextDownload()) {
                    CnCLogger.Log.i("No file provided for download or still blocked");
                }
                break;
            default:
                break;
        }
        CnCLogger.Log.i("doNone-");
    }

    static final String messageTypeName(int type) {
        switch (type) {
			case 0:
                return "NO_MESSAGE";
			case -1:
                return "NOT_SET";
            case 7:
                return "ASSET_UPDATE";
            case 8:
                return "SEGMENT_UPDATE";
            case 10:
                return "SEGMENTED_ASSET_UPDATE";
            case 20:
			return "ASSET_COMPLETE";
			case 9:
			return "SEGMENT_COMPLETE";
			case 30:
			return "ASSET_SANITY_CHECK";
		default:
			// Unknown type codes throw rather than returning a placeholder name.
			throw new IllegalArgumentException("Not  A DownloadMessage Type");
		}
	}

    protected void postSegmentUpdate(final IEngVSegmentedFile file, final IEngVirtuosoFileSegment segment) {
        submitTask(new DownloadMessage(8, file, segment, null, this));
	}

    private void postSegmentComplete(final IEngVSegmentedFile file, final IEngVirtuosoFileSegment segment, DownloadThread thread) {
        submitTask(new DownloadMessage(9, file, segment, thread, this));
    }
	
    private void postSegmentedAssetUpdate(final IEngVSegmentedFile file, final IEngVirtuosoFileSegment segment, DownloadThread thread) {
        submitTask(new DownloadMessage(10, file, segment, thread, this));
    }

    private void postAssetUpdate(final IEngVAsset asset, DownloadThread thread) {
        submitTask(new DownloadMessage(7, asset, -1, thread, this));
	}

    private void postAssetComplete(final IEngVAsset asset, final int error, DownloadThread thread) {
        submitTask(new DownloadMessage(20, asset, error, thread, this));
	}
	
    private void postAssetSanityCheck(final IEngVAsset asset, final int error, final DownloadThread thread) {

        final DownloadMessage msg = new DownloadMessage(30, asset, error, thread, this);
		
		submitTask(msg, new CnCDependancyExecutor.ITaskExecutionCompleteHandler() {

			@Override
			public <T, E> void onCompleted(T task, E prev) {
                CnCLogger.Log.dev("COMPLETION CALLBACK - add asset sanity check");
				if(task instanceof DownloadProgressRunnable) {
					try {
                        lock.lock();
						
						final DownloadProgressRunnable runnable = (DownloadProgressRunnable) task;
						final DownloadProgressRunnable.Result result = runnable.getResult();

                        CnCLogger.Log.dev("ADD ASSET COMPLETE");
                        // A blocked downloader reports 517 instead of the sanity-check result.
                        // Because type 20 passes the blocked filter in submitTask, this message is
                        // still queued.
                        postAssetComplete(asset, (downloadState.blocked ? 517 : ((Integer) result.result())), thread);
                    } finally {
                        lock.unlock();
                    }
                }
            }
        });
	}
	
	private void submitTask(final DownloadMessage msg, CnCDependancyExecutor.ITaskExecutionCompleteHandler handler) {

        // A null message is ignored.
        if (msg == null) {
            return;
        }

        // While blocked, only asset-complete (20) and sanity-check (30) messages pass, so the
        // finish of an asset is still reported. Every other update is dropped without notice.
        if (!downloadState.blocked || msg.type == 20 || msg.type == 30) {
            submitMessage(objectMessage(msg.type, msg), handler);
        }
    }

	private void submitTask(final DownloadMessage msg) {
		submitTask(msg, null);
	}

    /**
     * @param segment Segment to check.
     * @return true when the segment's current size equals its content length.
     */
    private boolean isSegmentComplete(IEngVirtuosoFileSegment segment) {
        final double contentLength = segment.getContentLength();
        final double sizeValidation = segment.getCurrentSize();
        // The size comparison goes through CommonUtil.DoubleCompare.equals instead of using ==. A
        // mismatch is logged and reported as incomplete.
        final boolean segmentComplete = CommonUtil.DoubleCompare.equals(sizeValidation, contentLength);
        if (!segmentComplete) {
            CnCLogger.Log.w("Current size does not match content length: " + "current size: " + sizeValidation + ", " + "content length: " + contentLength);
        }
        return segmentComplete;
    }

    @Override
    public void rejectedExecution(final Runnable r, final ThreadPoolExecutor executor) {
        CnCLogger.Log.dev("Rejected Execution for " + r.toString());
        // Once the message handler has stopped, rejected tasks are dropped rather than
        // rescheduled.
        if (((DownloadHandler) messageHandler).isStopped()) {
            CnCLogger.Log.dev("Shutting down so not rescheduling");
            return;
        }
        // Resubmission runs on the single "rej" thread, not on the thread whose submit was
        // rejected.
        rejectExecutor.submit(new DependantTaskRunner(r, executor, lock));
    }
	
	private void purgeTasks(final boolean purge) {
		
		try {
            lock.lock();
			
			final ArrayList<DownloadProgressRunnable> drained = new ArrayList<DownloadProgressRunnable>(downloadQueue.size());
			
            // The filter returns true only for update messages whose asset has a non-zero content
            // state, and those are drained; each drained task is also removed from pendingTasks,
            // matched by identity. Completion (20) and sanity-check (30) messages always stay
            // queued and only get a reason code.
            downloadQueue.drainToConditonally(drained, new Filter() {

				@Override
				public Object apply(Object o) {
					return filter((DownloadProgressRunnable) o);
				}
				
				public Boolean filter(DownloadProgressRunnable r) {
					final DownloadMessage msg = r.state;

                    final int state = downloadState.assets.getDownloadQueue().contentstate(msg.asset.getId());
					
					if(state == 0) {
						return false;
					}

                    if (msg.type != 30 && msg.type != 20) {
						for(Iterator<Dependency> iter = pendingTasks.iterator(); iter.hasNext();) {
							if (iter.next() == r.TaskIdentifier()) {
								iter.remove();
								break;
							}
						}
				        return true;
					}
					
					// The reason code is 17 for content state 3 and 16 otherwise, and a purge
					// overrides both with 515. For example, state 2 gives 16, or 515 when purging.
					// Only states -1, 1, 2 and 3 receive it.
					int messageIndex = (state == 3 ? 17 : 16);
					
					if(purge) {
						messageIndex = 515;
					}
					
					switch(state) {
					case -1:
					case 1:
					case 2:
					case 3:
						msg.messageIndex = messageIndex;
						break;
					default:
						CnCLogger.Log.e("invalid purge");
					}
		
					return false;
				}
			});
		
		} finally {
            // This runs in finally so waiters on the condition re-check even if draining threw.
            condition.signalAwaitableConditon();
            lock.unlock();
        }
	}
	
    private void submitMessage(final Message msg, CnCDependancyExecutor.ITaskExecutionCompleteHandler handler) {
        if (msg != null && msg.obj != null) {
            DownloadMessage message = ((DownloadMessage) msg.obj);
            int segmentId;
            // The task descriptor uses the most specific id available: segment, then file, then
            // asset. The asset itself must never be null, because its id is always read.
            if (message.segment != null) {
                segmentId = message.segment.getId();
            } else if (message.file != null) {
                segmentId = message.file.getId();
            } else {
                segmentId = message.asset.getId();
            }
            final int assetId = message.asset.getId();

            threadPool.submit(new DownloadProgressRunnable(msg, new INamedRunnable.AssetDescriptor(segmentId, assetId), handler));
        }
	}

    private void recoverDownloader(DownloadThread th) {

        CnCLogger.Log.i("+checkRecoverDownloader");
        if (engineStatus.status() == 1) {
            DownloadThread current = downloadThread.get();
            // Recovery happens only in status 1 and only for the thread that is still registered
            // as current. A stale or foreign thread is ignored.
            if (current != null && current.getId() == th.getId()) {
                CnCLogger.Log.w("Trying to clean up hanging download thread");
                try {
                    // The reference is cleared before shutdown, so nothing else signals the thread
                    // being torn down.
                    downloadThread.compareAndSet(downloadThread.get(), null);
                    downloadExecutor.shutdownNow();
                    threadPool.shutdownNow();
                    current.interrupt();
                } catch (Exception e) {
                    CnCLogger.Log.e("checkRecoverDownload: Issue closing down old threadpools", e);
                }

                try {
                    DownloadSpec spec = DownloadSpec.Instance();
                    final int poolSize = spec.getMaxDownloadThreads(settings);
                    downloadExecutor = new CnCThreadPoolExecutor(poolSize, poolSize, new CnCThreadFactory("downld"));
                    // The dependency executor needs a fresh queue because the old one belongs to
                    // the pool that was just shut down.
                    downloadQueue = new OrderedBlockingDeque<DownloadProgressRunnable>();
                    threadPool = new CnCDependancyExecutor(spec.getMinimumUpdateThreads(), spec.getMinimumUpdateThreads(), new CnCThreadFactory("upd", Thread.NORM_PRIORITY + 1), downloadQueue);
                } catch (Exception e) {
                    // A failed rebuild is only logged. The process message below is still sent.
                    CnCLogger.Log.e("checkRecoverDownload: Issue restarting threadpools. Downloader will not operate.", e);
                }
                sendProcessMessage(this);
            }
        }
        CnCLogger.Log.i("-checkRecoverDownloader");
    }
}
