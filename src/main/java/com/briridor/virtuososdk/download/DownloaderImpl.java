package com.briridor.virtuososdk.download;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Parcelable;
import com.briridor.virtuoso.net.security.VSInternalExtension;
import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.database.impl.provider.BackplaneSettings;
import com.briridor.virtuososdk.database.impl.provider.RegistryInstance;
import com.briridor.virtuososdk.database.impl.provider.Settings;
import com.briridor.virtuososdk.interfaces.toolkit.Assets;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoDownloadEngineStatus;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCDependancyExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadFactory;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.OrderedBlockingDeque;
import com.briridor.virtuososdk.monitor.BatteryMonitor;
import com.briridor.virtuososdk.monitor.CpuMonitor;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Downloader implementation that processes engine messages on a dedicated handler thread.
 */
@SuppressWarnings("deprecation")
public final class DownloaderImpl implements DownloaderInterfaces.IDownloader, CpuMonitor.ICpUObserver, RejectedExecutionHandler  {

    private boolean enabled = true;
    
    private boolean paused = false;
    
    private VSInternalExtension securityExtension = null;
    
    /**
     * Retry tracking: whether a retry is active, a byte count and an attempt count.
     */
    static class RetryState {
        long bytesRead = 0;
        int count = 0;
        boolean active = false;

        /**
         * The constructor is private, so instances come only from inside DownloaderImpl.
         */
        private RetryState() {
        }
    }

    /**
     * Stop request flag for a running download, with two counters cleared on reset.
     */
    public static class DownloadStop {
        /**
         * The field is volatile and the accessors are synchronized. stop(false) clears the flag
         * but keeps the two codes, while reset() clears all three.
         */
        private volatile boolean stopped = false;
        int stopCode = 0;
        int stopDetail = 0;

        public synchronized void stop(boolean stop) {
            stopped = stop;
        }

        public synchronized boolean isSet() {
            return stopped;
        }

        synchronized void reset() {
            stopped = false;
            stopCode = 0;
            stopDetail = 0;
        }
    }
    
    RetryState retryState = new RetryState();

    DownloadStop downloadStop = new DownloadStop();

    private DownloadState downloadState;
    VirtuosoEngineStatus engineStatus = null;
    private DownloaderInterfaces.DownloadProvider downloadProvider;
    private RegistryInstance registry;
    private BackplaneSettings backplaneSettings;
    private Settings settings;
    private NetworkInfo activeNetwork;
    private BatteryMonitor batteryMonitor;
    private CpuMonitor cpuMonitor;
    ExecutorService downloadExecutor;
    CnCThreadPoolExecutor threadPool;
    OrderedBlockingDeque<DownloadProgressRunnable> downloadQueue;
    CpuMonitor.CpuInfo cpuInfo;
    CnCReentrantLock lock;
    CnCReentrantLock.AwaitableCondition condition;
    DependencyHook hook;
    ExecutorService serviceExecutor = Executors.newSingleThreadExecutor(
            new CnCThreadFactory("svc", 5));
    
    ExecutorService rejectExecutor = Executors.newSingleThreadExecutor(
            new CnCThreadFactory("rej", 5));

    List<Dependency> pendingTasks = new ArrayList<>();
    List<Dependency> dependencies = new ArrayList<>();

    /**
     * A reference to the actual download thread currently processing.
     */
    private final AtomicReference<DownloadThread> downloadThread = new AtomicReference<>(null);
    @SuppressWarnings("unused")
    int activeDownloads = 0;
    
    long expiryTime = 0;

    private HandlerThread messageThread = new HandlerThread("DownloaderMessages");
    private Handler messageHandler;
    private static final int MSG_PROCESS_ITEM = 1;

    private final List<Message> messageQueue = new ArrayList<>();
    private final Object messageLock = new Object();
    
    private Bundle extras = null;

    private Bundle pendingBundle = new Bundle();
	private Bundle config = new Bundle();

    private long lastConnectivityChange = 0;
    
    private static final int MSG_PROCESS_NEW_ITEM_AVAILABLE = 0;
    private static final int MSG_PROCESS_ITEM_REMOVED = 1;
    private static final int MSG_PROCESS_ITEM_REMOVED_ASSET = 7;
    
    private static final int MSG_PROCESS_RETRY_ATTEMPT = 2;
    private static final int MSG_PROCESS_UPDATE_SETTING = 6;
    private static final int MSG_PROCESS_SWITCH = 3;
    private static final int MSG_PROCESS_PAUSE = 4;
    private static final int MSG_PROCESS_RESUME = 5;
    
    private static final int MSG_PROCESS_FLUSH_START = 9;
    private static final int MSG_PROCESS_FLUSH_END = 10;

    private static final int MSG_VERIFY_STATE = 8;

    public static Integer MAX_DOWNLOAD_ERRORS = 3;


    /**
     * Pairs a downloader with a download thread.
     */
    static class DownloadContext {
        public DownloaderImpl downloader;
        public DownloadThread thread;

        private DownloadContext() {
        }
    }

    /**
     * Shared state of the downloader.
     */
    public final static class DownloadState {
        Context context;
        String assetId;
        Assets assets;
        DownloaderInterfaces.DownloaderObserver observer;
        AssetHolder progressTracker;
        long startTime;
        boolean blocked = false;

        int maxSegmentErrors = 0;

        double allowedStorage = 0.0;
        double allowedCellQuota = 0.0;
        double currentStorage = 0.0;
        double cellUsed = 0.0;
        double currentCell = 0.0;
        double cellRate = 0.0;
        int segmentCount = 0;
        
        long lastUpdateTime = 0;

        ThroughputMeter cellThroughput = new ThroughputMeter();
        ThroughputMeter longSpeedTracker = new ThroughputMeter();
        /**
         * Built with 1000 * 15 = 15000, and returned by windowedThroughput().
         */
        ThroughputMeter downloadThroughput = new ThroughputMeter((1000 * 15));

        protected DownloadState () {
        }
    }
    /**
     * Marks the runnable of a wrapped dependant task as ready and submits it
     * to the executor while holding the lock.
     */
    @SuppressWarnings("rawtypes")
    static class DependantTaskRunner implements Runnable {
    	
    	private final Runnable task;
    	private final ThreadPoolExecutor executor;
		private final CnCReentrantLock lock;
    	
		DependantTaskRunner(Runnable run, ThreadPoolExecutor e, CnCReentrantLock reentrantLock) {
    		task = run;
    		executor = e;
			lock = reentrantLock;
    	}

		@Override
		public void run() {
			// Tasks that are not DependantTask are dropped without being submitted.
			if (task instanceof CnCDependancyExecutor.DependantTask) {
				try {
					lock.lock();
					// Throws ClassCastException unless the wrapped runnable is a
					// DownloadProgressRunnable. The finally block still releases the lock.
					DownloadProgressRunnable runnable = (DownloadProgressRunnable) ((CnCDependancyExecutor.DependantTask)task).Runnable();
					runnable.setReady(true);
					executor.submit(runnable);
				} finally {
					lock.unlock();
				}
			}
		}
    }
    
    /**
     * Condition predicate shared through the lock. It holds the same list object passed in, so
     * later changes to that list affect its answer.
     */
    static class DependencyPredicate implements CnCReentrantLock.Predicate {
    	
    	private List<Dependency> dependencies;

    	@Override
    	public boolean complete(Object wrapped) {
    		return checkDependencies((Dependency) wrapped);
    	}
    	
		public DependencyPredicate(List<Dependency> deps) {
			dependencies = deps;
		}

		public boolean checkDependencies(Dependency dependancy) {
			// A dependency that needs nothing, or whose list holds none of the entries it depends
			// on, is complete. An empty list always gives true.
			if (dependancy.needsDependencies()) {
				for (Dependency d : dependencies) {
					if (dependancy.dependsOn(d)) {
						CnCLogger.Log.dev("Dependancy : " +  d + " not yet complete for " + dependancy);
						return false;
					}
				}
				CnCLogger.Log.dev("Dependancies for " + dependancy + "completed ");
			}
			return true;
		}
    }
    
    /**
     * Create the downloader, start its message thread and set up its executors.
     */
    public DownloaderImpl(Context context, String assetId, DownloaderInterfaces.DownloaderObserver observer, DownloaderInterfaces.DownloadProvider downloadProvider, BatteryMonitor batteryMonitor, CpuMonitor cpuMonitor, Assets assets) {
        try {
            // A failed start is only logged. Construction goes on with the looper of a thread that
            // never ran.
            messageThread.start();
        }
        catch (IllegalStateException e) {
            CnCLogger.Log.a("Failed to start message handler thread on downloader. Nothing will download");
        }
        messageHandler = new DownloadHandler(messageThread.getLooper());
        downloadState = new DownloadState();
        downloadState.assets = assets;
        downloadState.observer = observer;
        this.downloadProvider = downloadProvider;
        downloadState.assetId = assetId;
        downloadState.context = context;
        engineStatus = new VirtuosoEngineStatus();
        
        // The registry must exist before the security extension, which reads its keystore path
        // from the registry.
        this.registry = new RegistryInstance(downloadState.context.getContentResolver(), downloadState.assetId);
        settings = Settings.getInstance(downloadState.context, downloadState.assetId);
        backplaneSettings = BackplaneSettings.getInstance(downloadState.context, downloadState.assetId);

        this.activeNetwork = ((ConnectivityManager) downloadState.context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        this.batteryMonitor = batteryMonitor;
        this.cpuMonitor = cpuMonitor;

        // CpuInfo is an inner class of CpuMonitor, so it is bound to this monitor instance.
        cpuInfo = this.cpuMonitor.new CpuInfo();
        
        // Registers this as a CPU observer before the executors exist, so a callback can arrive
        // while the fields below are still null.
        this.cpuMonitor.addObserver(this);

        CommonUtil.checkCookieHandler();

	    DownloadSpec spec = DownloadSpec.Instance();
    	int size = spec.getMaxDownloadThreads(settings);
        CnCLogger.Log.d("Starting up downloader with params: %s, and max download threads: %d", spec.toString(), size);
        // Core and maximum sizes are equal, so the download pool keeps a fixed thread count taken
        // from the settings.
        downloadExecutor = new CnCThreadPoolExecutor(size, size, new CnCThreadFactory("downld"));
        downloadQueue = new OrderedBlockingDeque<>();
    	threadPool = new CnCDependancyExecutor(spec.getMinimumUpdateThreads(), spec.getMinimumUpdateThreads(), new CnCThreadFactory("upd", 6), downloadQueue);
    	lock = new CnCReentrantLock();
    	// The predicate, the hook and the pool all share pendingTasks and the same lock. Replacing
    	// any of these lists would break that sharing.
    	condition = lock.newCondition(new DependencyPredicate(pendingTasks));
    	hook = new DependencyHook(lock, pendingTasks, dependencies, condition, threadPool, downloadQueue);
    	threadPool.setHook(hook);
        // Tasks the update pool rejects are passed back to this object.
        threadPool.setRejectedExecutionHandler(this);

        try {
            securityExtension = new VSInternalExtension(registry.get("root_keystore_dir_path"), downloadState.assetId);
        } catch (KeyStoreException e) {
            CnCLogger.Log.e("problem loading security", e);
        }
        
        // The throttle is read once here, and again only when a setting change carries bit 0x1000.
        downloadState.progressTracker = new AssetHolder(VirtuosoContentBox.getThrottleDownload(downloadState.context, downloadState.assetId));
   }
    
    /**
     * Handles only the head of messageQueue per call, and is synchronized so two calls never work
     * on the same head at once. The head stays queued until its handler returns true, so a message
     * that returns false is seen again on the next call.
     */
    private synchronized void handleNextMessage() {
	    boolean remove = true;
	    int type = MSG_PROCESS_NEW_ITEM_AVAILABLE;
	    Message message = null;
        synchronized (messageLock) {
        	// An empty queue leaves the message null and the type at
        	// MSG_PROCESS_NEW_ITEM_AVAILABLE. That case never reads the message, and only types 6
        	// and 8 use message.arg1, so the null is never dereferenced.
        	if (!messageQueue.isEmpty()) {
        		message = messageQueue.get(0);
        		type = message.what;
        	}
        }
	    CnCLogger.Log.d("Handling  MESSAGE " + message);

	    // The values here live in messageQueue and are separate from the handler codes, so
	    // MSG_PROCESS_ITEM_REMOVED sharing the value 1 with MSG_PROCESS_ITEM causes no clash.
	    switch (type) {
	        case MSG_PROCESS_NEW_ITEM_AVAILABLE:
	            doNone();
	            remove = false;
	            break;
	        case MSG_PROCESS_UPDATE_SETTING:
	            remove = doUpdateSettings(message.arg1);
	            break;
	        case MSG_PROCESS_ITEM_REMOVED:
	            remove = doRemove(false);
	            break;
	        case MSG_PROCESS_ITEM_REMOVED_ASSET:
	            remove = doRemove(true);
	            break;
	        case MSG_PROCESS_RETRY_ATTEMPT:
	            remove = doResume(true);
	            break;
	        case MSG_PROCESS_SWITCH:
	            remove = doSwitch(false);
	            break;
	        case MSG_PROCESS_PAUSE:
	            remove = doPause();
	            break;
	        case MSG_PROCESS_RESUME:
	            remove = doResume(false);
	            break;
	        case MSG_PROCESS_FLUSH_START:
	            remove = doFlushStart();
	            break;
	        case MSG_PROCESS_FLUSH_END:
	            remove = doFlushEnd();
	            break;
            case MSG_VERIFY_STATE:
                remove = doDeletionComplete(message.arg1);
                break;
	        default:
	            CnCLogger.Log.e("UNHANDLED MESSAGE " + message);
	            remove = false;
	            break;
        }
	  
        if (remove) { 
        	messageQueue.remove(0);
	    }
    }

    private void enqueueMessage(Message msg) {
    	// The add and the trigger happen under the same lock, so each trigger is sent after its
    	// message is already in the queue.
    	synchronized (messageLock) {
    		CnCLogger.Log.d("ADDING  MESSAGE " + msg);
        	messageQueue.add(msg);
			sendProcessMessage(this);
		}
    }
    
    @Override
    public IVirtuosoDownloadEngineStatus status() {
    	return engineStatus;
    }
    
    @Override
    public int state() {
    	return engineStatus.status();
    }

    @Override
    public void broadcastStatus() {
        Bundle extras = new Bundle();
        extras.putInt("engineStatus", engineStatus.status());
        CommonUtil.Broadcasts.sendBroadcast(authority() + ".virtuoso.intent.action.ENGINE_STATUS_UPDATE", extras, VirtuosoContentBox.ClientMessageReceiver.class);
    }

    @Override
    public void NewItem() { 
    	enqueueMessage(simpleMessage(MSG_PROCESS_SWITCH));
    }

	@Override
	public void SettingChange(int bits) {
		enqueueMessage(argMessage(MSG_PROCESS_UPDATE_SETTING, bits));
	}

	@Override
	public void Pause() {
		enqueueMessage(simpleMessage(MSG_PROCESS_PAUSE));
	}

	@Override
	public void Resume() {
		enqueueMessage(simpleMessage(MSG_PROCESS_RESUME));
	}

	@Override
	public void ItemRemoved(boolean forFlush) {
    	// Tasks are purged on the caller's thread before the message is queued, so the purge
    	// happens before the removal is processed.
    	purgeTasks(forFlush);
        if (!forFlush) {
        	enqueueMessage(simpleMessage(MSG_PROCESS_ITEM_REMOVED));
		} else {
			enqueueMessage(simpleMessage(MSG_PROCESS_ITEM_REMOVED_ASSET));
		}
	}
	
	@Override
	public void FlushBegin() {
		// The flag changes on the caller's thread at once, before the matching message is handled.
		downloadState.blocked = true;
		enqueueMessage(simpleMessage(MSG_PROCESS_FLUSH_START));
	}

	@Override
	public void FlushEnd() {
		downloadState.blocked = false;
		enqueueMessage(simpleMessage(MSG_PROCESS_FLUSH_END));
	}
   
	//**************
	// Message handling
	// *************
	private void postRetryMessage() {
		enqueueMessage(simpleMessage(MSG_PROCESS_RETRY_ATTEMPT));
	}

	//**************
	// Status calls
	// *************
    @Override
    public String authority() {
    	return downloadState.assetId;
    }

    
    @Override
    public DownloaderInterfaces.IThroughput overallThroughput() {
        return downloadState.longSpeedTracker;
    }

    @Override
    public DownloaderInterfaces.IThroughput currentThroughput() {
        return downloadState.cellThroughput;
    }

    @Override
    public DownloaderInterfaces.IThroughput windowedThroughput() {
        return downloadState.downloadThroughput;
    }


    @Override
	public void RetryOnStorageChange() {
    	enqueueMessage(simpleMessage(MSG_PROCESS_RETRY_ATTEMPT));
	}

    @Override
    public void verifyState() {
        // Shares a message type with deletionComplete. The arg -1 tells verification apart from a
        // real deletion id.
        enqueueMessage(argMessage(MSG_VERIFY_STATE, -1));
    }

    @Override
    public void deletionComplete(int id) {
        enqueueMessage(argMessage(MSG_VERIFY_STATE, id));
    }

    public boolean isPaused() {
        return paused;
    }

    @Override
    public void registerExternalSegmentDownload(ISegmentedAsset asset, int bytes) {
        // Each call reads the thread reference again. Only the asset currently being downloaded is
        // updated in memory without being persisted.
        if (downloadThread.get() != null && downloadThread.get().asset != null && downloadThread.get().asset.getUuid().equals(asset.getUuid())) {
            // The segment belongs to the asset being downloaded right now: update it in place.
            IEngVSegmentedFile file = (IEngVSegmentedFile) downloadThread.get().asset;
            file.setCurrentSize(file.getCurrentSize() + (double) bytes);
            int totalSegments = file.getTotalSegments();
            // The completed count is capped at the total. With 10 of 10 segments done, it stays at
            // 10.
            file.setCompletedCount(Math.min(file.getTotalSegmentsComplete() + 1, totalSegments));
        } else {
            Assets assets = new Assets(downloadState.context, CommonUtil.getAuthority(downloadState.context));
            // For any other asset, the record is loaded fresh and its changes are pushed back
            // through the download queue.
            IEngVSegmentedFile file = (IEngVSegmentedFile) assets.get(asset.getId());
            int totalSegments = file.getTotalSegments();
            file.setCompletedCount(Math.min(file.getTotalSegmentsComplete() + 1, totalSegments));
            file.setCurrentSize(file.getCurrentSize() + (double) bytes);
            assets.getDownloadQueue().updateFromDownloader(file, true);
        }
    }

    private Message argMessage(int what, int arg1) {
        return intArgMessage(what, arg1);
    }

    private Message intArgMessage(int what, int arg1) {
        return buildMessage(what, null, arg1, 0);
    }

    private Message simpleMessage(int what) {
        return buildMessage(what, null, 0, 0);
    }

    private Message objectMessage(int what, Object obj) {
        return buildMessage(what, obj, 0, 0);
    }

    private Message buildMessage(int what, Object obj, int arg1, int arg2) {
        Message msg = new Message();
        msg.what = what;
        msg.obj = obj;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        return msg;
    }
	
	private void sendProcessMessage(DownloaderImpl caller) {
		// Drops any pending MSG_PROCESS_ITEM for this downloader first, so repeated calls collapse
		// into one pending trigger instead of piling up on the looper.
		messageHandler.removeMessages(MSG_PROCESS_ITEM, caller);
		Message msg = new Message();
		msg.what = MSG_PROCESS_ITEM;
	    msg.obj = caller;
	    messageHandler.sendMessage(msg);
	}

	/**
	 * Implementation of the item removed message.
	 *
	 * While downloading, the current download is killed if its queue state changed.
	 */
	private boolean doRemove(boolean remote) {
		CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler doRemove+ " + remote);
		boolean signalRemoval;
		boolean requestNext;
		if (engineStatus.status() == 0) {
			CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler c[ " + downloadState.assetId + "] checking current download");
			try {
				// A null download thread or asset throws here, and the catch below treats it like
				// no current download: it signals the removal and asks for the next item.
				int id = downloadThread.get().asset.getId();
				int contentstate = downloadState.assets.getDownloadQueue().contentstate(id);
				CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler checking current download id: " + id
						+ " state: " + contentstate);
				if (contentstate != 0) {
					cancelDelayedDownload(this);
					int reason;
					// Content state 3 gives reason 17 and any other non-zero state gives 16. A
					// remote removal overrides both with 515.
					if (contentstate == 3) {
						reason = 17;
					} else {
						reason = 16;
					}
					if (remote) {
						reason = 515;
					}
					CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler sending kill: " + reason);
					DownloadThread thread = downloadThread.get();
					if (thread != null) {
						thread.kill(reason, this);
					}
					// Once a kill is sent, this method neither signals the removal nor asks for
					// the next item.
					signalRemoval = false;
					requestNext = false;
				} else {
					CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler Not sending kill");
					signalRemoval = true;
					requestNext = true;
				}
			} catch (Exception e) {
				CnCLogger.Log.d("com.briridor.virtuososdk.DefaultMessageHandler Exception on remove download rem " + true
						+ " req " + true, e);
				signalRemoval = true;
				requestNext = true;
			}
		} else if (engineStatus.status() == 2) {
			Bundle additionalData = downloadProvider.getItemBundle(this);
			if (additionalData != null) {
				Bundle status = new Bundle();
				status.putInt("failure_reason", 2);
				Parcelable fileData = additionalData.getParcelable("download_file_data");
				if (fileData != null) {
					status.putParcelable("virtuoso_file", (IEngVAsset) fileData);
				}
				applyStatusChange(2, status, true);
			}
			signalRemoval = true;
			requestNext = false;
		} else {
			CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler c[ " + downloadState.assetId
					+ "] no current download or state not downloading");
			signalRemoval = true;
			requestNext = true;
		}
		if (signalRemoval) {
			CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler signal removal of file no longer needed?");
			Bundle bundle = new Bundle();
			if (remote) {
				bundle.putBoolean("INTERNAL_FILE_REMOVED_REMOTE", true);
			}
			downloadState.observer.downloadUpdate(this, 16, bundle);
		}
		if (requestNext) {
			sendProcessMessage(this);
		}
		CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler doRemove-");
		// Always true, so a remove message is taken off the queue whatever path runs.
		return true;
	}

	/**
	 * Implementation of the setting change message; bits tell which settings changed.
	 */
	private boolean doUpdateSettings(int bits) {
		// Bit 0x1 or 0x2 reloads the storage quota and restarts startTime. For example, bits
		// 0x1001 reload the storage quota and the throttle, and touch nothing else.
		if ((bits & 2) > 0 || (bits & 1) > 0) {
			downloadState.allowedStorage = downloadProvider.getAllowedStorageQuota(this);
			downloadState.startTime = System.nanoTime();
		}
		if ((0x8000 & bits) > 0) {
			downloadState.maxSegmentErrors = downloadProvider.getMaxSegmentErrors();
		}
		if ((bits & 8) > 0 || (bits & 4) > 0) {
			CnCLogger.Log.d(String.format(Locale.US, "Setting quota changed. Updating allowed usage from %.0f",
					Double.valueOf(downloadState.allowedCellQuota)));
			downloadState.allowedCellQuota = downloadProvider.getAllowedCellQuota(this);
			CnCLogger.Log.d(String.format(Locale.US, "Setting quota changed. Updating allowed usage to %.0f",
					Double.valueOf(downloadState.allowedCellQuota)));
		}
		if ((bits & 0x200) > 0 || (bits & 0x100) > 0) {
			Bundle progressUpdateConfiguration = downloadProvider.getProgressUpdateConfiguration(this);
			downloadState.progressTracker.setProgressUpdate(progressUpdateConfiguration.getLong("virtuososdk.progressupdate.onMillisecond"),
					progressUpdateConfiguration.getInt("virtuososdk.progressupdate.onPercent"));
		}
		if ((bits & 0x1000) > 0) {
			int throttleDownload = VirtuosoContentBox.getThrottleDownload(downloadState.context, downloadState.assetId);
			downloadState.progressTracker.setThrottle(throttleDownload);
		}
		if ((bits & 0x10) <= 0 && (bits & 0x40) <= 0) {
			int unusedBit = bits & 0x80;
		}
		// A non-zero status only queues a retry. The enablement and license bits are checked only
		// at status 0.
		if (engineStatus.status() != 0) {
			postRetryMessage();
		} else {
			int enablementBit = bits & 0x20;
			if (enablementBit > 0 || (bits & 0x800000) > 0) {
				int licenseBit = bits & 0x800000;
				try {
					boolean licensed;
					// The license is verified only when bit 0x800000 is set. Bit 0x20 alone counts
					// as licensed and kills with 15, while a failed check kills with 18.
					if (licenseBit > 0) {
						Common.LicenseError licenseState = new CommonUtil.LicenseVerifier(backplaneSettings, registry).verify()
								.getLicenseState();
						licensed = licenseState.getError() == 0;
						if (!licensed) {
							CnCLogger.Log.i("Sending kill because of license failure " + licenseState);
						}
					} else {
						licensed = true;
					}
					if (enablementBit > 0 || !licensed) {
						CnCLogger.Log.i("Sending kill so enablement is rechecked");
						cancelDelayedDownload(this);
						DownloadThread thread = downloadThread.get();
						if (thread != null) {
							thread.kill(licensed ? 15 : 18, this);
						}
					}
				} catch (Exception e) {
				}
			}
		}
		// Sent on every path, including after a retry message was queued above.
		sendProcessMessage(this);
		return true;
	}
    
	/**
	 * Implementation of switch message.
	 * 
	 * While downloading, the current download is killed if another item is next in the queue
	 * or a retry was requested.
	 */
	private boolean doSwitch(boolean retry) {	
		CnCLogger.Log.i("doSwitch+ " + retry);
		if (engineStatus.status() == 0) {
			try
	        {
				boolean change = true;
				// A null thread or asset throws and is only logged, so no kill is sent.
				String currentThreadId = downloadThread.get().asset.getUuid();
				IIdentifier nextAsset = downloadState.assets.getDownloadQueue().getNextDownload();
				// Uuids are compared ignoring case. A null next item leaves change true, so the
				// current download is killed.
				if (nextAsset != null && nextAsset.getUuid().equalsIgnoreCase(currentThreadId)) {
					change = false;
				}
				if (change || retry) {
					CnCLogger.Log.i("Sending kill");
		 			cancelDelayedDownload(this);
		 			DownloadThread thread = downloadThread.get();
					if(thread != null)
		 				thread.kill(15, DownloaderImpl.this);
				}
		 	}
	        catch (Exception e)
	        {
		 		CnCLogger.Log.dev("Exception on switch", e);
	        }
		 }
		 else if ( engineStatus.status() == 4 )
		 {
			 CnCLogger.Log.d( "Currently blocked requesting resume" );
		     postRetryMessage();
		 }
		 else if ( engineStatus.status() == 5 )
		 {
			 CnCLogger.Log.d( "Currently errored requesting resume" );
             postRetryMessage();
		 }
		 else if ( engineStatus.status() == 6 )
		 {
			 CnCLogger.Log.d( "Currently no license requesting resume" );
             postRetryMessage();
		 }
		 else if ( engineStatus.status() == 2 )
		 {
			 CnCLogger.Log.d( "Currently paused updating notification" );
			 Bundle additionalData = downloadProvider.getItemBundle(this);
			 if (additionalData != null) {
				 Bundle status = new Bundle();
				 status.putInt("failure_reason", 2);
				 Parcelable fileData = additionalData.getParcelable("download_file_data");
				 if (fileData != null) {
					 IEngVAsset vAsset = (IEngVAsset)fileData;
					 status.putParcelable("virtuoso_file", vAsset);
				 }
                 applyStatusChange(2, status, true);
			 }
			 sendProcessMessage(this);
		 }
		 else
		 {
			 CnCLogger.Log.i("requesting next");
		 	 sendProcessMessage(this);
		 }
		CnCLogger.Log.i("doSwitch-");
		return true;
	}
	
	/**
	 * Implementation of pause message.
	 * 
	 * While downloading, the current download thread is asked to pause; otherwise the
	 * engine status changes to paused.
	 */
	private boolean doPause() {
		CnCLogger.Log.i("doPause+");
		// Set before the status is checked, so isPaused() reports true even while a running thread
		// is still being stopped.
		paused = true;
		if (engineStatus.status() != 0 && engineStatus.status() != 2) {
			changeStatus(2);
		} else if (engineStatus.status() == 0) {
			try {
				DownloadThread thread = downloadThread.get();
				if (thread != null) {
					thread.kill(2, DownloaderImpl.this);
				}
			} catch (Exception e) {
				CnCLogger.Log.dev("Exception on pause download", e);
                changeStatus(2);
			}
		}
		CnCLogger.Log.i("doPause-");
		return true;
	}
	

}
