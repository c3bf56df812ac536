/*
 * Runs downloads for one authority. Public calls such as NewItem, Pause or ItemRemoved append a
 * Message to messageQueue, and the HandlerThread takes them one at a time in handleNextMessage.
 * That method changes the engine status and, when the engine is idle, starts a DownloadThread for
 * the provider's next item. The thread either streams a single file or hands a segmented file's
 * segments to downloadExecutor through a SegmentScheduler, while checkPermissions and the quota
 * counters in DownloadState gate each read. Progress and completion are posted as
 * DownloadProgressRunnable tasks, which DependencyHook orders through the shared pendingTasks
 * list; the final completion task reports the result and requests the next download.
 */
package com.briridor.virtuososdk.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;
import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.briridor.exoplayer.com.google.android.exoplayer.util.MimeTypes;
import com.briridor.virtuoso.net.security.VSInternalExtension;
import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.backplane.AssetsViewedRequest;
import com.briridor.virtuososdk.backplane.DownloadEndPermissionRequest;
import com.briridor.virtuososdk.backplane.DownloadStartPermissionRequest;
import com.briridor.virtuososdk.backplane.DownloadsRemovedRequest;
import com.briridor.virtuososdk.client.IAssetPermission;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.UnhandledDownloadException;
import com.briridor.virtuososdk.database.impl.provider.BackplaneSettings;
import com.briridor.virtuososdk.database.impl.provider.EventInstance;
import com.briridor.virtuososdk.database.impl.provider.FileSegment;
import com.briridor.virtuososdk.database.impl.provider.RegistryInstance;
import com.briridor.virtuososdk.database.impl.provider.Settings;
import com.briridor.virtuososdk.interfaces.toolkit.Assets;
import com.briridor.virtuososdk.interfaces.toolkit.InterfaceFactory;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVEvent;
import com.briridor.virtuososdk.internal.interfaces.IEngVFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoDownloadEngineStatus;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCDependancyExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadFactory;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.Filter;
import com.briridor.virtuososdk.internal.interfaces.concurrent.ICNCRunnable;
import com.briridor.virtuososdk.internal.interfaces.concurrent.IDependancyRunnable;
import com.briridor.virtuososdk.internal.interfaces.concurrent.INamedRunnable;
import com.briridor.virtuososdk.internal.interfaces.concurrent.NamedRunnable;
import com.briridor.virtuososdk.internal.interfaces.concurrent.OrderedBlockingDeque;
import com.briridor.virtuososdk.internal.interfaces.concurrent.RunnableHook;
import com.briridor.virtuososdk.internal.interfaces.concurrent.RunnableProvider;
import com.briridor.virtuososdk.manager.PermissionManager;
import com.briridor.virtuososdk.monitor.BatteryMonitor;
import com.briridor.virtuososdk.monitor.CpuMonitor;
import com.briridor.virtuososdk.monitor.ExternalStorageInfo;
import com.briridor.virtuososdk.monitor.LocalWifiMonitor;
import com.briridor.virtuososdk.monitor.MemoryMonitor;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

/**
 * One engine instance per authority. The downloader interface methods feed the message queue, and
 * the CPU observer callbacks update cpuInfo. As threadPool's rejected-execution handler it hands
 * refused progress tasks to rejectExecutor for resubmission, unless the handler is already
 * stopping.
 */
public final class DownloaderImpl implements DownloaderInterfaces.IDownloader, CpuMonitor.ICpUObserver, RejectedExecutionHandler  {

    /**
     * Only notSupported writes this flag, clearing it when the CPU monitor reports that it cannot
     * work.
     */
    private boolean enabled = true;
    
    /**
     * Set by doPause, and by InitiliazationComplete when the stored start status is 2; while it is
     * set, checkPermissions answers 5. doResume clears it only on the Resume path, where
     * userRequested is false, either when the pause was the only obstacle or just before an
     * authentication failure is applied.
     */
    private boolean paused = false;
    
    /**
     * Built in the constructor from the registry's keystore path. If that fails it stays null, and
     * the next DownloadThread tries again and stores its result here, so later threads share one
     * instance.
     */
    private VSInternalExtension securityExtension = null;
    
    /**
     * Retry tracking: whether a retry is active, a byte count and an attempt count.
     */
    static class RetryState {
        /**
         * Bytes gained during the last attempt. It is reset to 0 before each attempt and set
         * afterwards from the file length or the size difference; downloadWithRetries only loops
         * again while this value is above 0.
         */
        long bytesRead = 0;
        /**
         * Failures counted across the attempts of one item. The file and retry loops compare it
         * with MAX_DOWNLOAD_ERRORS, downloadWithRetries sleeps 2.5 s once it reaches 2, and a
         * successful downloadFile pass sets it back to 0.
         */
        int count = 0;
        /**
         * True while runDownload has a transfer going. The CHECK_PERMISSIONS handler polls
         * permissions and reschedules itself only while this is set. download() clears it in its
         * finally block, and the segmented path clears it after the latch is released.
         */
        boolean active = false;

        private RetryState() {
        }
    }
    
    /**
     * Shared by reference with every DownloadThread, so counters and byte counts set in one method
     * are seen by the others. The thread's run method resets count to 0 before each new transfer.
     */
    RetryState retryState = new RetryState();

    /**
     * Also shared with each DownloadThread. When a poll fails, the CHECK_PERMISSIONS handler sets
     * it, storing the permission code in attempts and 1 in failures. The transfer loops then read
     * the pair through mapStatus, so a poll that returns 4 (storage) makes the transfer end with
     * 5.
     */
    DownloadStop downloadStop = new DownloadStop();

    private DownloadState downloadState;
    /**
     * Current engine status, using the codes of statusName: 0 downloading, 1 idle, 2 paused, 3
     * disabled, 4 blocked, 5 error and 6 auth failure. It changes through applyStatusChange,
     * except in clearAuthFailure, which writes it without telling the observer.
     */
    VirtuosoEngineStatus engineStatus = null;
    private DownloaderInterfaces.DownloadProvider downloadProvider;
    private RegistryInstance registry;
    private BackplaneSettings backplaneSettings;
    private Settings settings;
    /**
     * Last network seen by onConnectivityChange. checkPermissions compares it with the live
     * network and calls onConnectivityChange when the type or connected state differs; completion
     * code reads it to tell whether the network has come back.
     */
    private NetworkInfo activeNetwork;
    private BatteryMonitor batteryMonitor;
    private CpuMonitor cpuMonitor;
    /**
     * Runs the SegmentDownloadRunnable workers. Its core and maximum sizes both come from
     * DownloadSpec's maximum download threads, and recoverDownloader replaces it after shutting it
     * down.
     */
    ExecutorService downloadExecutor;
    /**
     * Progress pool, created as a CnCDependancyExecutor over downloadQueue with DependencyHook
     * attached; runDownload casts it back to that type to call ResetPlacementTracker.
     */
    CnCThreadPoolExecutor threadPool;
    /**
     * Queue behind threadPool. purgeTasks drains it on removal, and DependencyHook.replaceInQueue
     * swaps queued tasks inside it.
     */
    OrderedBlockingDeque<DownloadProgressRunnable> downloadQueue;
    CpuMonitor.CpuInfo cpuInfo;
    /**
     * Guards pendingTasks and dependencies, and owns the condition that progress tasks wait on in
     * DependencyHook.allowExecution.
     */
    CnCReentrantLock lock;
    /**
     * Condition whose predicate lets a waiting task run once no entry in pendingTasks is something
     * it depends on. It is signalled after each progress task ends and after purgeTasks.
     */
    CnCReentrantLock.AwaitableCondition condition;
    DependencyHook hook;
    /**
     * Single thread used by sendPermissionRequests.
     */
    ExecutorService serviceExecutor = Executors.newSingleThreadExecutor(
            new CnCThreadFactory("svc", 5));
    
    /**
     * Single thread that resubmits progress tasks refused by threadPool, so rejectedExecution does
     * not block the thread that was submitting.
     */
    ExecutorService rejectExecutor = Executors.newSingleThreadExecutor(
            new CnCThreadFactory("rej", 5));

    /**
     * Identifiers of work in flight. SegmentScheduler adds a (segment id, 15) entry for each
     * queued segment download and removes it when the worker ends. DependencyHook, which receives
     * this list as its dependencies, adds the identifier of each submitted progress task for a
     * segmented file and removes it when the task ends.
     */
    List<Dependency> pendingTasks = new ArrayList<>();
    /**
     * Handed to DependencyHook as its retries list; shouldSubmit holds back a task whose
     * identifier is listed here until DependantTaskRunner has marked it ready.
     */
    List<Dependency> dependencies = new ArrayList<>();

    /**
     * A reference to the actual download thread currently processing.
     */
    private final AtomicReference<DownloadThread> downloadThread = new AtomicReference<>(null);
    @SuppressWarnings("unused")
    int activeDownloads = 0;
    
    /**
     * Expiry of the current item in seconds, compared with System.currentTimeMillis() / 1000 in
     * checkPermissions. While it holds 0 or a past value, each check calls the provider's
     * SetExpired; requestDownload sets it from PermissionManager.effectiveExpiry.
     */
    long expiryTime = 0;

    /**
     * Looper thread for DownloadHandler. Every queued state message, the 3 s permission polls and
     * the 10 s recovery checks run on it one at a time, so no two of them overlap.
     */
    private HandlerThread messageThread = new HandlerThread("DownloaderMessages");
    private Handler messageHandler;
    /**
     * Handler-level code for processing the head of messageQueue; it equals MESSAGE below, which
     * DownloadHandler dispatches to handleNextMessage. MSG_PROCESS_ITEM_REMOVED also has the value
     * 1, but it only appears inside messageQueue, so the two do not clash.
     */
    private static final int MSG_PROCESS_ITEM = 1;

    /**
     * FIFO of state messages. The head is removed only after its handler returns true, so a
     * message added meanwhile waits its turn behind it.
     */
    private final List<Message> messageQueue = new ArrayList<>();
    /**
     * Guards messageQueue between the threads calling enqueueMessage and the handler thread.
     */
    private final Object messageLock = new Object();
    
    private Bundle extras = null;

    /**
     * Test overrides from setTestSettings. checkPermissions, powerStatusOK and downloadToFile read
     * battery_charging, battery_level, enable_download_cell and enable_download_wifi from here
     * before falling back to the monitors or to true.
     */
    private Bundle pendingBundle = new Bundle();
	/**
	 * Holds battery_threshold. Until BatterySettingChanged or InitiliazationComplete stores it,
	 * checkPermissions returns 2 and powerStatusOK returns false.
	 */
	private Bundle config = new Bundle();

    /**
     * Time of the last onConnectivityChange call in milliseconds. handleFileCompletion asks for a
     * Wi-Fi reset only when more than 30 s have passed since it.
     */
    private long lastConnectivityChange = 0;
    
    /**
     * Codes for messages inside messageQueue, each routed to one do* method in handleNextMessage.
     * An empty queue is treated as NEW_ITEM_AVAILABLE.
     */
    private static final int MSG_PROCESS_NEW_ITEM_AVAILABLE = 0;
    private static final int MSG_PROCESS_ITEM_REMOVED = 1;
    private static final int MSG_PROCESS_ITEM_REMOVED_ASSET = 7;
    
    /**
     * The retry code runs doResume(true), while MSG_PROCESS_RESUME runs doResume(false), so only
     * an explicit Resume can clear a pause there.
     */
    private static final int MSG_PROCESS_RETRY_ATTEMPT = 2;
    private static final int MSG_PROCESS_UPDATE_SETTING = 6;
    private static final int MSG_PROCESS_SWITCH = 3;
    private static final int MSG_PROCESS_PAUSE = 4;
    private static final int MSG_PROCESS_RESUME = 5;
    
    private static final int MSG_PROCESS_FLUSH_START = 9;
    private static final int MSG_PROCESS_FLUSH_END = 10;

    /**
     * Carries an asset id in arg1, or -1 from verifyState, to doDeletionComplete.
     */
    private static final int MSG_VERIFY_STATE = 8;

    /**
     * Shared attempt limit for the file, fragment and HTTP status retry loops. With 3, a fragment
     * that keeps answering 6 is fetched three times before its status stands.
     */
    public static Integer MAX_DOWNLOAD_ERRORS = 3;


    /**
     * Pairs a downloader with a download thread.
     */
    static class DownloadContext {
        /**
         * Payload of a RECOVER_DOWNLOADER message: the downloader and the thread that was live
         * when the restart was scheduled.
         */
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
        /**
         * Throttle and progress-interval settings. The constructor creates it, settings changes
         * adjust it, and each item bundle may override its worker limit and intervals.
         */
        AssetHolder progressTracker;
        /**
         * nanoTime of the last storage-quota refresh; storageOkay reads the quota again once more
         * than 30 s have passed since this time.
         */
        long startTime;
        /**
         * True between FlushBegin and FlushEnd. While it is set, requestDownload refuses to start,
         * doNone skips refreshState, submitTask drops every task except types 20 and 30, and
         * handleFileCompletion and handleKillCodes skip their work.
         */
        boolean blocked = false;

        /**
         * Segment failures that a segmented download tolerates before aborting; loaded from the
         * provider on setting bit 0x8000 and for each new item.
         */
        int maxSegmentErrors = 0;

        /**
         * Storage quota in bytes from the provider. currentStorage counts bytes written against
         * it, and cellUsed holds bytes that storageOkay has reserved but that have not been
         * written yet.
         */
        double allowedStorage = 0.0;
        /**
         * Cellular quota in bytes. currentCell counts cellular bytes read, and cellRate holds
         * bytes that reserveCellular has reserved but that have not been read yet.
         */
        double allowedCellQuota = 0.0;
        double currentStorage = 0.0;
        double cellUsed = 0.0;
        double currentCell = 0.0;
        double cellRate = 0.0;
        /**
         * Cellular bytes gathered since the last quota report; reportCellQuota sends the total and
         * clears it.
         */
        int segmentCount = 0;
        
        /**
         * nanoTime of the last cellular quota report.
         */
        long lastUpdateTime = 0;

        /**
         * cellThroughput is reset at the start of each transfer and drives the throughput-drop
         * check. longSpeedTracker uses the unbounded default window, and downloadThroughput
         * restarts every 15 s.
         */
        ThroughputMeter cellThroughput = new ThroughputMeter();
        ThroughputMeter longSpeedTracker = new ThroughputMeter();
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
			// Only dependency-executor tasks are handled. The wrapped runnable is marked ready
			// first, so DependencyHook.shouldSubmit lets it past a retries entry, and it is then
			// submitted again while holding the shared lock.
			if (task instanceof CnCDependancyExecutor.DependantTask) {
				try {
					lock.lock();
					DownloadProgressRunnable runnable = (DownloadProgressRunnable) ((CnCDependancyExecutor.DependantTask)task).Runnable();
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

    	@Override
    	public boolean complete(Object wrapped) {
    		// This is the predicate that the lock's condition evaluates for the identifier of the
    		// waiting task.
    		return checkDependencies((Dependency) wrapped);
    	}
    	
		public DependencyPredicate(List<Dependency> deps) {
			dependencies = deps;
		}

		/**
		 * Returns false while any listed entry is one the given task depends on. Example: a (12,
		 * 9) segment sync waits while (12, 8) is listed but not for (13, 8); a (12, 20) completion
		 * waits for any listed entry of type 7, 8, 9, 10 or 30, whatever its id. Types that need
		 * no dependencies pass at once.
		 */
		public boolean checkDependencies(Dependency dependancy) {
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
        // The message thread starts first because its looper backs messageHandler; a failed start
        // is only logged.
        try {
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
        
        // The registry, settings and backplaneSettings are all scoped by the authority passed in
        // as assetId.
        this.registry = new RegistryInstance(downloadState.context.getContentResolver(), downloadState.assetId);
        settings = Settings.getInstance(downloadState.context, downloadState.assetId);
        backplaneSettings = BackplaneSettings.getInstance(downloadState.context, downloadState.assetId);

        // Initial network snapshot, which checkPermissions later compares with the live network.
        this.activeNetwork = ((ConnectivityManager) downloadState.context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        this.batteryMonitor = batteryMonitor;
        this.cpuMonitor = cpuMonitor;

        // CpuInfo is an inner class of the monitor, so it is created through the monitor instance.
        cpuInfo = this.cpuMonitor.new CpuInfo();
        
        // Registering here is why cleanup removes this observer; SegmentScheduler.beginDownload
        // registers again for each segmented item.
        this.cpuMonitor.addObserver(this);

        CommonUtil.checkCookieHandler();

	    DownloadSpec spec = DownloadSpec.Instance();
    	// One size serves as both core and maximum, so the download pool keeps a fixed number of
    	// threads.
    	int size = spec.getMaxDownloadThreads(settings);
        CnCLogger.Log.d("Starting up downloader with params: %s, and max download threads: %d", spec.toString(), size);
        downloadExecutor = new CnCThreadPoolExecutor(size, size, new CnCThreadFactory("downld"));
        downloadQueue = new OrderedBlockingDeque<>();
    	// The progress pool also has equal core and maximum sizes. It takes its tasks from
    	// downloadQueue, which purgeTasks and replaceInQueue edit directly.
    	threadPool = new CnCDependancyExecutor(spec.getMinimumUpdateThreads(), spec.getMinimumUpdateThreads(), new CnCThreadFactory("upd", 6), downloadQueue);
    	lock = new CnCReentrantLock();
    	// The predicate reads pendingTasks, so the same list both receives entries and decides
    	// when waiting tasks may run.
    	condition = lock.newCondition(new DependencyPredicate(pendingTasks));
    	// Argument order matters here: the hook's dependencies list is pendingTasks, and its
    	// retries list is this class's dependencies field.
    	hook = new DependencyHook(lock, pendingTasks, dependencies, condition, threadPool, downloadQueue);
    	threadPool.setHook(hook);
        // Tasks the pool refuses come back to rejectedExecution.
        threadPool.setRejectedExecutionHandler(this);

        try {
            // A failure leaves securityExtension null. DownloadThread then retries, and
            // getSocketFactory falls back to the default SSL factory if it still has none.
            securityExtension = new VSInternalExtension(registry.get("root_keystore_dir_path"), downloadState.assetId);
        } catch (KeyStoreException e) {
            CnCLogger.Log.e("problem loading security", e);
        }
        
        downloadState.progressTracker = new AssetHolder(VirtuosoContentBox.getThrottleDownload(downloadState.context, downloadState.assetId));
   }
    
    /**
     * Runs on the handler thread. It peeks at the head under messageLock but handles it outside
     * the lock, so callers can keep enqueueing. After a handler returns true, the head is removed
     * and, if more messages remain, another process message is sent. Handlers that want the next
     * download send a process message themselves; the pass that then finds the queue empty runs
     * doNone, which may start a download.
     */
    private synchronized void handleNextMessage() {
	    boolean remove = true;
	    int type = MSG_PROCESS_NEW_ITEM_AVAILABLE;
	    Message message = null;
        synchronized (messageLock) {
        	// With an empty queue, message stays null and type stays NEW_ITEM_AVAILABLE, which
        	// routes to doNone and removes nothing.
        	if (!messageQueue.isEmpty()) {
        		message = messageQueue.get(0);
        		type = message.what;
        	}
        }
	    CnCLogger.Log.d("Handling  MESSAGE " + message);

	    switch (type) {
	        case MSG_PROCESS_NEW_ITEM_AVAILABLE:
	            doNone();
	            remove = false;
	            break;
	        case MSG_PROCESS_UPDATE_SETTING:
	            // arg1 carries the bit mask of changed settings from SettingChange.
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
	        // An unknown type is logged and left at the head of the queue.
	        default:
	            CnCLogger.Log.e("UNHANDLED MESSAGE " + message);
	            remove = false;
	            break;
        }
	  
        if (remove) { 
        	synchronized (messageLock) {
        		messageQueue.remove(0);
        		if (!messageQueue.isEmpty()) {
        			sendProcessMessage(this);
        		}
        	}
	    }
    }

    /**
     * Adding the message and sending the wake-up under messageLock keeps the two paired.
     * sendProcessMessage collapses duplicate wake-ups into a single pending one.
     */
    private void enqueueMessage(Message msg) {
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
        // Broadcasts the numeric status under an action prefixed by the authority, for the client
        // receiver.
        Bundle extras = new Bundle();
        extras.putInt("engineStatus", engineStatus.status());
        CommonUtil.Broadcasts.sendBroadcast(authority() + ".virtuoso.intent.action.ENGINE_STATUS_UPDATE", extras, VirtuosoContentBox.ClientMessageReceiver.class);
    }

    @Override
    public void NewItem() { 
    	// A new item is handled as a switch, so a running download is killed only if another item
    	// now heads the queue.
    	enqueueMessage(simpleMessage(MSG_PROCESS_SWITCH));
    }

	@Override
	public void SettingChange(int bits) {
		// bits is a mask of changed settings, decoded in doUpdateSettings.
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
    	// Queued progress tasks are purged before the removal message is queued, so their codes
    	// are rewritten now rather than after the message currently being handled. forFlush
    	// selects the asset-removal message, which kills with 515 instead of 16 or 17.
    	purgeTasks(forFlush);
        if (!forFlush) {
        	enqueueMessage(simpleMessage(MSG_PROCESS_ITEM_REMOVED));
		} else {
			enqueueMessage(simpleMessage(MSG_PROCESS_ITEM_REMOVED_ASSET));
		}
	}
	
	@Override
	public void FlushBegin() {
		// blocked is set at once, outside the message queue, so progress tasks that are already
		// queued stop doing work before doFlushStart even runs.
		downloadState.blocked = true;
		enqueueMessage(simpleMessage(MSG_PROCESS_FLUSH_START));
	}

	@Override
	public void FlushEnd() {
		// blocked clears immediately; doFlushEnd then returns a downloading, blocked or error
		// engine to idle.
		downloadState.blocked = false;
		enqueueMessage(simpleMessage(MSG_PROCESS_FLUSH_END));
	}
   
	//**************
	// Message handling
	// *************
	private void postRetryMessage() {
		// Every retry goes through the queue and ends in doResume(true).
		enqueueMessage(simpleMessage(MSG_PROCESS_RETRY_ATTEMPT));
	}

	//**************
	// Status calls
	// *************
    @Override
    public String authority() {
    	// The downloader's authority string, kept in DownloadState.assetId.
    	return downloadState.assetId;
    }

    
    @Override
    public DownloaderInterfaces.IThroughput overallThroughput() {
        // start only resets this meter's clock and it has no window, so the rate is averaged over
        // every transfer since the first.
        return downloadState.longSpeedTracker;
    }

    @Override
    public DownloaderInterfaces.IThroughput currentThroughput() {
        // Reset at the start of each transfer, so this is the rate of the current transfer.
        return downloadState.cellThroughput;
    }

    @Override
    public DownloaderInterfaces.IThroughput windowedThroughput() {
        // Restarts every 15 s, so this is a short, recent rate.
        return downloadState.downloadThroughput;
    }


    @Override
	public void RetryOnStorageChange() {
    	// Storage changes reuse the retry path, which reads the quotas again in doResume.
    	enqueueMessage(simpleMessage(MSG_PROCESS_RETRY_ATTEMPT));
	}

    @Override
    public void verifyState() {
        // With -1 as the id, the downloading branch only acts if the current asset's id is -1; the
        // other statuses are handled as for a real deletion.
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
        // Counts a segment fetched outside this downloader. If the asset is the one downloading
        // now, the live object is changed so the running download sees the new totals; otherwise
        // the stored asset is loaded, changed and saved through the download queue. The completed
        // count is capped at the total, so a file with 10 of 10 done stays at 10.
        if (downloadThread.get() != null && downloadThread.get().asset != null && downloadThread.get().asset.getUuid().equals(asset.getUuid())) {
            // The segment belongs to the asset being downloaded right now: update it in place.
            IEngVSegmentedFile file = (IEngVSegmentedFile) downloadThread.get().asset;
            file.setCurrentSize(file.getCurrentSize() + (double) bytes);
            int totalSegments = file.getTotalSegments();
            file.setCompletedCount(Math.min(file.getTotalSegmentsComplete() + 1, totalSegments));
        } else {
            // A fresh Assets view for the application's authority, rather than
            // downloadState.assets.
            Assets assets = new Assets(downloadState.context, CommonUtil.getAuthority(downloadState.context));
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

    /**
     * Builds a plain new Message rather than an obtained one; only what, obj and the two ints are
     * set.
     */
    private Message buildMessage(int what, Object obj, int arg1, int arg2) {
        Message msg = new Message();
        msg.what = what;
        msg.obj = obj;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        return msg;
    }
	
	/**
	 * Removes any pending process message for this caller before sending a new one, so at most one
	 * wake-up is queued on the handler at a time.
	 */
	private void sendProcessMessage(DownloaderImpl caller) {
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
		// Status 0, downloading: the current item is killed only when its queue content state is
		// no longer 0. The kill code then drives the removal report in handleKillCodes, so no
		// signal is sent here.
		if (engineStatus.status() == 0) {
			CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler c[ " + downloadState.assetId + "] checking current download");
			try {
				int id = downloadThread.get().asset.getId();
				int contentstate = downloadState.assets.getDownloadQueue().contentstate(id);
				CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler checking current download id: " + id
						+ " state: " + contentstate);
				if (contentstate != 0) {
					cancelDelayedDownload(this);
					int reason;
					// Content state 3 gives 17 and any other non-zero state gives 16. A remote
					// removal overrides both with 515, which completion reports as 16 with
					// INTERNAL_FILE_REMOVED_REMOTE set.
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
						thread.killDownload(reason, this);
					}
					signalRemoval = false;
					requestNext = false;
				} else {
					CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler Not sending kill");
					signalRemoval = true;
					requestNext = true;
				}
			} catch (Exception e) {
				// Reached when there is no thread or no asset; the removal is then signalled
				// directly and the next download requested.
				CnCLogger.Log.d("com.briridor.virtuososdk.DefaultMessageHandler Exception on remove download rem " + true
						+ " req " + true, e);
				signalRemoval = true;
				requestNext = true;
			}
		} else if (engineStatus.status() == 2) {
			// Paused: the paused status is sent again with force so observers see the current
			// item. The removal is signalled, but no next download is requested.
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
		// Observer update type 16 reports the removal; the bundle is empty unless the removal came
		// from the remote path.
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
		return true;
	}

	/**
	 * Implementation of the setting change message; bits tell which settings changed.
	 */
	private boolean doUpdateSettings(int bits) {
		// Bits 1 and 2 reload the storage quota and reset its 30 s refresh timer.
		if ((bits & 2) > 0 || (bits & 1) > 0) {
			downloadState.allowedStorage = downloadProvider.getAllowedStorageQuota(this);
			downloadState.startTime = System.nanoTime();
		}
		// Bit 0x8000 reloads the segment error budget.
		if ((0x8000 & bits) > 0) {
			downloadState.maxSegmentErrors = downloadProvider.getMaxSegmentErrors();
		}
		// Bits 4 and 8 reload the cellular quota.
		if ((bits & 8) > 0 || (bits & 4) > 0) {
			CnCLogger.Log.d(String.format(Locale.US, "Setting quota changed. Updating allowed usage from %.0f",
					Double.valueOf(downloadState.allowedCellQuota)));
			downloadState.allowedCellQuota = downloadProvider.getAllowedCellQuota(this);
			CnCLogger.Log.d(String.format(Locale.US, "Setting quota changed. Updating allowed usage to %.0f",
					Double.valueOf(downloadState.allowedCellQuota)));
		}
		// Bits 0x100 and 0x200 reload the progress interval in milliseconds and in percent.
		if ((bits & 0x200) > 0 || (bits & 0x100) > 0) {
			Bundle progressUpdateConfiguration = downloadProvider.getProgressUpdateConfiguration(this);
			downloadState.progressTracker.setUpdateInterval(progressUpdateConfiguration.getLong("virtuososdk.progressupdate.onMillisecond"),
					progressUpdateConfiguration.getInt("virtuososdk.progressupdate.onPercent"));
		}
		// Bit 0x1000 reapplies the throttle factor from stored preferences, which also recomputes
		// worker counts and buffer sizes.
		if ((bits & 0x1000) > 0) {
			int throttleDownload = VirtuosoContentBox.getThrottleDownload(downloadState.context, downloadState.assetId);
			downloadState.progressTracker.setThrottleFactor(throttleDownload);
		}
		if ((bits & 0x10) <= 0 && (bits & 0x40) <= 0) {
			int unusedBit = bits & 0x80;
		}
		// When not downloading, every settings change posts a retry so a blocked or idle engine
		// re-evaluates. While downloading, bit 0x20 kills with 15 so enablement is checked again,
		// and bit 0x800000 verifies the licence and kills with 18 if it fails. For example, bits
		// 0x800000 with a licence error end in status 6 through handleKillCodes.
		if (engineStatus.status() != 0) {
			postRetryMessage();
		} else {
			int enablementBit = bits & 0x20;
			if (enablementBit > 0 || (bits & 0x800000) > 0) {
				int licenseBit = bits & 0x800000;
				try {
					boolean licensed;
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
							thread.killDownload(licensed ? 15 : 18, this);
						}
					}
				} catch (Exception e) {
				}
			}
		}
		// A process message is sent whatever the bits, so doNone runs after each change.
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
				// A missing thread or asset throws here and is only logged.
				String currentThreadId = downloadThread.get().asset.getUuid();
				IIdentifier nextAsset = downloadState.assets.getDownloadQueue().getNextDownload();
				// The uuids are compared ignoring case; the kill is skipped only when the item
				// heading the queue is the one being downloaded and no retry was asked for.
				if (nextAsset != null && nextAsset.getUuid().equalsIgnoreCase(currentThreadId)) {
					change = false;
				}
				if (change || retry) {
					CnCLogger.Log.i("Sending kill");
		 			cancelDelayedDownload(this);
		 			DownloadThread thread = downloadThread.get();
					if(thread != null)
		 				thread.killDownload(15, DownloaderImpl.this);
				}
		 	}
	        catch (Exception e)
	        {
		 		CnCLogger.Log.dev("Exception on switch", e);
	        }
		 }
		 else if ( engineStatus.status() == 4 )
		 {
			 // Blocked, error and auth-failure engines each get a retry, which checks permissions
			 // again in doResume.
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
			 // Paused: the paused status is sent again with force for the current item, and the
			 // queue is woken.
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
		paused = true;
		// An engine that is neither downloading nor paused changes status directly. A downloading
		// one is killed with 2; the completion then halts the asset and handleKillCodes sets
		// status 2.
		if (engineStatus.status() != 0 && engineStatus.status() != 2) {
			changeStatus(2);
		} else if (engineStatus.status() == 0) {
			try {
				DownloadThread thread = downloadThread.get();
				if (thread != null) {
					thread.killDownload(2, DownloaderImpl.this);
				}
			} catch (Exception e) {
				// Without a thread or an asset the kill fails, so the status is changed here
				// instead.
				CnCLogger.Log.dev("Exception on pause download", e);
                changeStatus(2);
			}
		}
		CnCLogger.Log.i("doPause-");
		return true;
	}

    public static final class StopReason
    {
        public static final int NONE = 0;
        public static final int BLOCKED = 1;
        public static final int PRIORITY_CHANGE = 2;
        public static final int FILE_REMOVED = 3;
        public static final int FILE_EXPIRED = 4;
    }

    //
    // Throughput meter helper class

    static class ThroughputMeter implements DownloaderInterfaces.IThroughput
    {
        /**
         * markStart holds the bytes counted in the current window, and elapsed holds its length in
         * milliseconds.
         */
        private double markStart = 0.0;
        private long elapsed = 0;
        private long lastTime = 0;
        /**
         * The default is an unbounded window; the 15 s meter passes 15000.
         */
        private long windowMillis = Long.MAX_VALUE;

        ThroughputMeter()
        {
        }

        ThroughputMeter(long windowMillis)
        {
            this.windowMillis = windowMillis;
        }

        /**
         * Must be called before the first addBytes; otherwise the first interval is measured from
         * time 0.
         */
        public void start()
        {
            lastTime = new Date().getTime();
        }

        /**
         * Adds the time since the previous call and the new bytes. Once elapsed has reached the
         * window, the next call zeroes both totals and drops its own bytes, so with a 15000 ms
         * window the rate restarts from the call after the reset.
         */
        public void addBytes(long newBytes)
        {
            synchronized (this)
            {
                long now = new Date().getTime();

                if (elapsed >= windowMillis)
                {
                    markStart = 0.0;
                    elapsed = 0;
                }
                else
                {
                    elapsed += (now - lastTime);
                    double bytes = (double) newBytes;
                    markStart += bytes;
                }

                lastTime = now;
            }
        }

        @Override
        public double mbs()
        {
            // Elapsed time in fractional seconds. Example: 1,310,720 bytes over 5,000 ms gives
            // 1,310,720 / 131,072 = 10 megabits over 5 s, so 2.0.
            double sec = elapsed / 1000.0;

            if (elapsed > 0)
            {
                // bytes per megabit
                double mb = 131072.0;
                return (markStart / mb) / (double) sec;
            }

            return 0.0;
        }

        /**
         * Leaves lastTime alone, so the next addBytes measures from the previous call or from
         * start.
         */
        public void reset()
        {
            elapsed = 0;
            markStart = 0.0;
        }
    }

    /**
     * Payload of one progress task: its type, the asset, an optional segment, the code to act on,
     * the worker thread and the owning downloader.
     */
    static final class DownloadMessage
    {
        /**
         * Task type: 7, 8, 9, 10, 20 or 30, as named by messageTypeName.
         */
        final int type;
        final IEngVAsset asset;
        /**
         * Result code for types 20 and 30, and -1 for the others. purgeTasks rewrites it to a
         * removal code for completion tasks that are still queued.
         */
        int messageIndex;
        /**
         * The DownloadThread that posted the task; null for segment updates, whose handling does
         * not use it.
         */
        final DownloadThread worker;
        final DownloaderImpl downloader;
        /**
         * Non-null only when the asset has type 4, segmented; DependencyHook only tracks tasks
         * that have it.
         */
        final IEngVSegmentedFile file;
        final IEngVirtuosoFileSegment segment;

        DownloadMessage(int type, IEngVSegmentedFile file, IEngVirtuosoFileSegment seg, DownloadThread w, DownloaderImpl downloader)
        {
            this(type, file, seg, -1, w, downloader);
        }

        DownloadMessage(int type, IEngVAsset asset, int index, DownloadThread w, DownloaderImpl downloader)
        {
            this(type,asset,null,  index, w, downloader);
        }


        DownloadMessage(int type, IEngVAsset asset, IEngVirtuosoFileSegment seg, int index, DownloadThread w, DownloaderImpl downloader)
        {
            this.type = type;
            // asset type 4 is a segmented file
            file = ((asset.getType() == 4) ? (IEngVSegmentedFile) asset : null);
            this.asset = asset;
            segment = seg;
            messageIndex = index;
            worker = w;
            this.downloader = downloader;
        }

        /**
         * Prerequisites of this task, keyed by the segment id when there is one and otherwise by
         * the asset id.
         */
        Dependency[] initialMessages()
        {
            return nextMessages(new Dependency(segment == null? asset.getId() : segment.getId(),type));
        }

        /**
         * Lists the identifiers a task of the given type must follow, all with the same id.
         * Example: for id 42, type 20 must follow (42,8), (42,9), (42,10), (42,7), (42,15) and
         * (42,30), while type 9 follows only (42,8). Types -1, 0, 7, 8 and 10 have none, and any
         * other type throws IllegalArgumentException.
         */
        Dependency[] nextMessages(Dependency dep)
        {
            switch (dep.priority)
            {
                case 20:
                    return new Dependency[]{new Dependency(dep.id,8), new Dependency(dep.id,9), new Dependency(dep.id,10), new Dependency(dep.id,7), new Dependency(dep.id,15), new Dependency(dep.id,30)};
                case 30:
                    return new Dependency[]{new Dependency(dep.id,8), new Dependency(dep.id,9), new Dependency(dep.id,10), new Dependency(dep.id,7), new Dependency(dep.id,15)};
                case 9:
                    return new Dependency[]{new Dependency(dep.id,8)};
                case -1:
                case 0:
                case 7:
                case 8:
                case 10:
                    return  new Dependency[]{};
                default:
                    throw new IllegalArgumentException("Not  A DownloadMessage Type");
            }
        }
    }

    /**
     * Stop request passed from the handler thread to the transfer loops, with the reason they
     * should report.
     */
    public static final class DownloadStop
    {
        /**
         * Written from the handler thread and read by download threads between reads.
         */
        private volatile boolean stopRequested = false;
        /**
         * attempts holds the failing permission code and failures is set to 1; mapStatus turns the
         * pair into a result code.
         */
        int attempts = 0;
        int failures = 0;

        public synchronized void stop(boolean stop)
        {
            stopRequested = stop;
        }

        public synchronized boolean isSet()
        {
            return stopRequested;
        }

        /**
         * Cleared once a transfer has reported the stop, so the next attempt starts unblocked.
         */
        synchronized void reset()
        {
            stopRequested = false;
            attempts = 0;
            failures = 0;
        }
    }

    /**
     * Pool hook that turns the Dependency rules into an order of execution: shouldSubmit lists or
     * merges new tasks, allowExecution blocks a task until its prerequisites finish, and
     * onAfterExecute unlists it and wakes the waiters.
     */
    static class DependencyHook implements CnCThreadPoolExecutor.Hook
    {
        /**
         * Refers to DownloaderImpl.pendingTasks.
         */
        private List<Dependency> dependencies;
        /**
         * Refers to DownloaderImpl.dependencies.
         */
        private List<Dependency> retries;
        private CnCReentrantLock.AwaitableCondition condition;
        private CnCThreadPoolExecutor executor;
        private OrderedBlockingDeque<DownloadProgressRunnable> queue;
        private CnCReentrantLock lock;
        /**
         * Set by cleanup so that an interrupted wait in allowExecution still lets the task run,
         * which allows the pool to drain.
         */
        private boolean shuttingDown=false;


        public DependencyHook(CnCReentrantLock lock, List<Dependency> dependencies, List<Dependency> retries, CnCReentrantLock.AwaitableCondition condition, CnCThreadPoolExecutor executor,  OrderedBlockingDeque<DownloadProgressRunnable> queue)
        {
            this.lock = lock;
            this.dependencies = dependencies;
            this.retries = retries;
            this.condition = condition;
            this.executor = executor;
            this.queue = queue;
        }

        public void shutdown()
        {
            shuttingDown = true;
        }

        /**
         * Drops the executor and queue references once cleanup has shut the pool down.
         */
        public void releaseExecutorAndQueue()
        {
            executor = null;
            queue = null;
        }

        @Override
        public void onStartRun(Runnable r, Thread t) {
            if(r instanceof INamedRunnable)
            CnCLogger.Log.dev(logPrefix() + "Starting Run for " + ((INamedRunnable)r).Name() + " thread : " + t.getName());

        }

        @Override
        public boolean onEndRun(Runnable r, Throwable t) {
            if(r instanceof INamedRunnable)
            CnCLogger.Log.dev(logPrefix() + "Ending Run for " + ((INamedRunnable)r).Name());
            return false;

        }

        @Override
        public boolean allowExecution(Runnable r)
        {
            // Called before a dependent task runs: it blocks on the shared condition until the
            // task's identifier passes DependencyPredicate. An interrupt refuses the task unless
            // shutdown has been requested, and plain runnables are allowed at once.
            boolean allow = true;
            if(r instanceof CnCDependancyExecutor.DependantTask)
            {
                String lp = logPrefix();
                try
                {
                    lock.lock();
                    DownloadProgressRunnable runnable = (DownloadProgressRunnable)((CnCDependancyExecutor.DependantTask) r).Runnable();
                    CnCLogger.Log.dev(lp + " - Permit Execution request for " + runnable);
                    CnCLogger.Log.dev(lp + " - Permit Execution dependencies list :  " + dependencies);
                    CnCLogger.Log.dev(lp + "awaiting dependancyCondition");
                    condition.awaitUntil(runnable.TaskIdentifier());

                    CnCLogger.Log.dev(lp + "dependancyCondition okay");
                } catch (InterruptedException e)
                {
                    if(!shuttingDown)
                    {
                        CnCLogger.Log.e(lp + " Permit Execution request interrupted .");
                        e.printStackTrace();
                        allow = false;
                    }
                    else
                    {
                        CnCLogger.Log.v(lp+" Permit execution request interrupted for shutdown");
                    }
                }
                finally
                {
                    lock.unlock();
                }

                CnCLogger.Log.dev(lp + " Permit Execution request okay = " + allow);
            }

            return allow;
        }


        @Override
        public void onBeforeExecute(Thread t, Runnable r) {
            if(r instanceof CnCDependancyExecutor.DependantTask)
            {
                CnCLogger.Log.dev(logPrefix() + "Starting Execution for " + ((CnCDependancyExecutor.DependantTask)r).TaskIdentifier() + " named: " + ((INamedRunnable)((CnCDependancyExecutor.DependantTask)r).Runnable()).Name() + " in thread : " + t.getName());

            }
        }

        @Override
        public void onAfterExecute(Runnable r, Throwable t)
        {
            // After a dependent task ends, one matching entry is dropped from the dependency list,
            // a completed segment's size is checked, and the condition is signalled so tasks
            // waiting in allowExecution test again. Tasks without a segmented file were never
            // listed, so only the signal applies to them.
            if(r instanceof CnCDependancyExecutor.DependantTask)
            {
                String lp = logPrefix();
                try
                {
                    lock.lock();
                    Runnable runnable = ((CnCDependancyExecutor.DependantTask)r).Runnable();
                    if(runnable instanceof DownloadProgressRunnable)
                    {
                        DownloadProgressRunnable dpr = (DownloadProgressRunnable)runnable;
                        if (dpr.state.file != null)
                        {

                            CnCLogger.Log.dev(lp + "Ending Execution  for " + dpr.TaskIdentifier() + " named: " + dpr.Name() + " of type " + messageTypeName(dpr.priority));

                            // indexOf relies on Dependency.equals, so any entry with the same id
                            // and type is removed, one entry per completed task.
                            int ind = dependencies.indexOf(dpr.TaskIdentifier());
                            if (ind >= 0)
                            {
                                dependencies.remove(ind);

                                CnCLogger.Log.dev(lp + " Removed " + dpr.TaskIdentifier() + " from dependency list.");
                            }
                            else
                            {
                                CnCLogger.Log.w(lp + " could NOT remove " + dpr.TaskIdentifier() + " from dependency list index less than 0.");
                            }

                            // 9 is the segment complete message type
                            if (dpr.priority == 9)
                            {
                                if (dpr.state.segment != null && dpr.state.worker != null)
                                {
                                    CnCLogger.Log.dev(lp + "onEndRun Unregistering  " + dpr.state.segment.getId() + " from loaded set");

                                    // A size mismatch is only logged; the task still counts as
                                    // done.
                                    boolean complete = segmentComplete(dpr.state.segment);
                                    if (!complete)
                                    {
                                        CnCLogger.Log.e(lp + "onEndRun of  SEGMENT_COMPLETE " + dpr.state.segment.getId() +" is not  correct size");
                                    }

                                }
                            }

                           CnCLogger.Log.dev(lp + " onAfterExecute Removing tracker of  " + dpr.Name());

                            CnCLogger.Log.dev(lp + "onAfterExecute Tracking Progress Runnables  " + dependencies.size());
                        }
                        CnCLogger.Log.dev(lp + "onAfterExecute Signalling conditions for continue");
                        condition.signalAwaitableConditon();

                    }
                }

                finally
                {
                    lock.unlock();
                }

            }

        }


            @Override
        public boolean shouldSubmit(Runnable r)
        {
            // Decides under the lock whether a new progress task enters the pool, and lists its
            // identifier if it does. A task whose identifier is already listed replaces the queued
            // one; a task in the retries list goes through only once it is marked ready; a segment
            // sync (9) may replace a queued update (8) for the same segment. If a replacement
            // fails, the task is submitted anyway and a second equal entry is added, and
            // onAfterExecute later removes the entries one at a time.
            String lp= logPrefix();
            try
            {
                lock.lock();
                boolean submit = true;
                if(r instanceof DownloadProgressRunnable)
                {
                    DownloadProgressRunnable dpr = (DownloadProgressRunnable)r;
                    if(dpr.state.file != null)
                    {
                        if(dependencies.contains(dpr.TaskIdentifier()))
                        {
                           // Example: (42,8) is queued and another (42,8) arrives; the queued task
                           // is swapped for one built from the new task, and the new one is not
                           // submitted, so only one (42,8) runs.
                           boolean replaced = replaceInQueue(dpr,(Dependency)dpr.TaskIdentifier());
                            submit=!replaced ;
                            CnCLogger.Log.dev(lp+"NOT Storing submission of "+dpr.Name() + " one already submitted for processing. Tried replace with result "+replaced );
                        }
                        else if(retries.contains(dpr.TaskIdentifier()))
                        {

                            if(dpr.isReady())
                            {
                                CnCLogger.Log.dev(lp + " Storing submission of Retry : " + dpr.Name());
                                retries.remove(dpr.TaskIdentifier());
                            }
                            else
                            {
                                CnCLogger.Log.dev(lp+"NOT Storing submission of "+dpr.Name() + " one already awaiting retry." );
                                submit = false;
                            }
                        }
                         else if(((Dependency)dpr.TaskIdentifier()).isPlaceholder() && dependencies.contains(((Dependency)dpr.TaskIdentifier()).toReplacement()))
                        {
                            // Example: with (42,8) listed and queued, a new (42,9) takes the
                            // queued task's place and, below, its list entry.
                            boolean replaced = replaceInQueue(dpr,((Dependency)dpr.TaskIdentifier()).toReplacement());
                            submit=!replaced ;
                            // The sync takes the replaced update's entry too, or it would wait on that entry forever.
                            if (replaced)
                            {
                                dependencies.set(dependencies.indexOf(((Dependency)dpr.TaskIdentifier()).toReplacement()), new Dependency((Dependency) dpr.TaskIdentifier()));
                            }
                            CnCLogger.Log.dev(lp+"NOT Storing submission of "+dpr.Name() + " upgrading already submitted task for processing. Tried replace with result "+replaced );
                        }
                        else
                        {
                            CnCLogger.Log.dev(lp+" Storing submission of : "+dpr.Name());
                        }
                        if (submit)
                        {

                            dependencies.add(new Dependency((Dependency) dpr.TaskIdentifier()));
                        }
                    }
                }
                return submit;
            }
            finally
            {
                lock.unlock();
            }


        }

        /**
         * Compares with CommonUtil.DoubleCompare rather than ==, because both sizes are doubles.
         */
        private boolean segmentComplete(IEngVirtuosoFileSegment seg)
        {
            boolean result = false;
            double cl = seg.getContentLength();
            double cs = seg.getCurrentSize();
           result  = !CommonUtil.DoubleCompare.equals(cs,cl) ? false : true;
            if(!result)
            {
                CnCLogger.Log.w("Current size does not match content length: current size: " + cs + ", content length: " + cl);
            }
            return result;

        }


        /**
         * Replaces a queued task whose identifier equals to with a replacement task built from
         * from; the filter returns null for tasks it leaves alone. Returns whether anything was
         * replaced.
         */
        private  boolean replaceInQueue(DownloadProgressRunnable from,  Dependency to)
        {
            try
            {
                lock.lock();
                return queue.replace(from, new Filter()
                {
                    @Override
                    public Object apply(Object o)
                    {
                        return replacementFor((Runnable) o);
                    }

                    public Runnable replacementFor(Runnable queued)
                    {
                        if (((IDependancyRunnable) queued).TaskIdentifier().equals(to))
                        {
                            return executor.createReplacementTask((FutureTask) queued, from);
                        }
                        return null;
                    }
                });
            }
            finally {
                lock.unlock();
            }


        }


        @Override
        public void onSubmitted(Runnable r, Future<?> future)
        {
            if(r instanceof INamedRunnable)
            CnCLogger.Log.dev(logPrefix()+"Submitted " + ((INamedRunnable)r).Name() + " for Execution");

        }

        private String logPrefix()
        {
            return " ThreadId: ("+Thread.currentThread().getId()+") ";
        }

    }

    // these are used to support the downloader messages
    static final private int MESSAGE = 1;
    /**
     * Handler message codes: MESSAGE processes messageQueue, CHECK_PERMISSIONS is the 3 s poll
     * scheduled by scheduleDelayedDownload, and RECOVER_DOWNLOADER is the 10 s restart check.
     * Those scheduling methods use the literals 2 and 3.
     */
    static final private int CHECK_PERMISSIONS = 2;
    static final private int RECOVER_DOWNLOADER = 3;

    // download message types
    static final private int REFRESH_SEGMENTED_ASSET_STATISTICS = 7;
    /**
     * Progress task types. They also serve as task priorities and as the type part of Dependency
     * identifiers.
     */
    static final private int COMPLETE_SEGMENTED_ASSET_UPDATE = 8;
    static final private int SEGMENTED_ASSET_SYNC = 9;
    static final private int DOWNLOAD_UPDATE_MESSAGE = 10;
    static final private int DOWNLOAD_COMPLETE_NEW_ASSET = 20;
    static final private int CHECK_NEW_SEGMENTED_ASSET = 30;
    int                                           status = 0;

    /**
     * Throttle and progress settings used by downloads, shared through
     * DownloadState.progressTracker.
     */
    static class AssetHolder
    {
        /**
         * Throttle factor, from 1 to 100, and the values setThrottleFactor derives from it.
         */
        private int               throttleFactor = 1;
        private int               threadPriority = Thread.MAX_PRIORITY;
        private int               threadSleep = 1;
        private int               bufferSize = 100 * 1024;
        private int               bufferSizeLimit = 64 * 1024;
        /**
         * Progress intervals: minimumUpdateInterval is the milliseconds between size updates, and
         * minimumUpdateIntervalPercent is the percentage step.
         */
        private long              minimumUpdateInterval = 3000;
        private int               minimumUpdateIntervalPercent = 1;
        /**
         * maxWorkerThreadsDefault is a fixed 10, used by downloadToFile. maxWorkerThreads is
         * recomputed from the throttle and decides when a segmented file counts as having few
         * segments.
         */
        private int               maxWorkerThreadsDefault = 10;
        private int               maxWorkerThreads = 5;
        private int               minWorkerThreads = 2;
        /**
         * Number of completed segments between segmentsComplete calls in syncSegments; 0 turns
         * those calls off.
         */
        private int               workerLimit = 0;

        AssetHolder(int bandwidthLimit)
        {
            setThrottleFactor(bandwidthLimit);
        }

        @Override
        public String toString() {
            return "mThrottleDownloadFactor: " + throttleFactor +
                    " mThreadPriority: " + threadPriority +
                    " mThreadSleep: " + threadSleep +
                    " mDownloadBufferSize: " + bufferSize +
                    " mMinimumUpdateInterval: " + minimumUpdateInterval +
                    " mMinimumUpdateIntervalPercent: " + minimumUpdateIntervalPercent +
                    " mMaxWorkerThreads: " + maxWorkerThreads +
                    " mMinWorkerThreads: " + minWorkerThreads;
        }

        /**
         * Clamps the limit to 1..100, then derives the rest. With 100: maxWorkerThreads is 5 -
         * (int)(-5.0) = 10, minWorkerThreads is 2 - (int)(-2.0) = 4, bufferSize and
         * bufferSizeLimit are 102400 / 100 + 1024 = 2048, and threadSleep is 10 * 100 = 1000. With
         * 1: 5 and 2 workers, bufferSize 102400, bufferSizeLimit 65536 and threadSleep 1.
         */
        synchronized void setThrottleFactor(int bandwidthLimit)
        {
            if (bandwidthLimit <= 0)
            {
                bandwidthLimit = 1;
            }
            if (bandwidthLimit > 100)
            {
                bandwidthLimit = 100;
            }
            throttleFactor = bandwidthLimit;
            int sleepFactor = Math.max(1, bandwidthLimit / 10);

            maxWorkerThreads = Math.max(1, 5 - (int)(-throttleFactor * 0.05F));
            minWorkerThreads = Math.max(1, 2 - (int)(-throttleFactor * 0.02F));
            // For every clamped limit the product lies between -1.1 and -0.11, so this gives 0 or
            // 1, and the clamp below then sets the priority to MIN_PRIORITY.
            threadPriority = Thread.MIN_PRIORITY + (int)((double)Thread.MIN_PRIORITY*((double)(-bandwidthLimit - 10)*0.01));
            if (threadPriority < Thread.MIN_PRIORITY)
            {
                threadPriority = Thread.MIN_PRIORITY;
            }

            bufferSize = Math.min(((1024*100) / bandwidthLimit) + 1024, 1024*100);
            // Limit to 64 kb
            bufferSizeLimit = Math.min(((1024*100) / bandwidthLimit) + 1024, 1024*64);
            threadSleep = (sleepFactor * bandwidthLimit);
            CnCLogger.Log.v(AssetHolder.class.getName(), "Setting Throttle Factor: " + toString());
        }

        void setUpdateInterval(long interval, int percentage)
        {
            minimumUpdateInterval = interval;
            minimumUpdateIntervalPercent = percentage;
        }

        void setWorkerLimit(int limit) { workerLimit = limit; }

        void setMinimumUpdateIntervalMs(long interval)
        {
            setUpdateInterval(interval, minimumUpdateIntervalPercent);
        }

        void setMinimumUpdatePercent(int percentage)
        {
            setUpdateInterval(minimumUpdateInterval, percentage);
        }

        int getThreadPriority() { return threadPriority; }

        int getWorkerLimit() { return workerLimit; }
    }

    /**
     * Handler on the downloader's message thread; each message names its downloader in obj, or a
     * DownloadContext for recovery.
     */
    static class DownloadHandler extends Handler {
        /**
         * Set by cleanup; once it is set, every message is ignored.
         */
        private boolean stopping = false;
        public DownloadHandler(Looper looper)
        {
            super(looper);
        }
        public void stop() {
            stopping = true;
        }
        public boolean isStopped() { return stopping; }
        @Override
        public void handleMessage(Message msg) {
            if (stopping) return;
            switch (msg.what) {
                // Periodic permission poll during a transfer. If the transfer is still active and
                // no stop is set, a refused permission is written into downloadStop so the
                // transfer loops stop with the matching code; an allowed one schedules the next
                // poll 3 s later.
                case CHECK_PERMISSIONS:
                    DownloaderImpl downloader = (DownloaderImpl) msg.obj;
                    if (downloader == null) {
                        CnCLogger.Log.e("Found NULL DownlaoderImpl handling message in iHandler");
                    } else {
                        try {
                            if (downloader.retryState.active && !downloader.downloadStop.isSet()) {
                                int permission = downloader.checkPermissions();
                                CnCLogger.Log.d("Permission is: [" + permission + "] - " + DownloadPermission.describe(permission));
                                boolean blocked = false;
                                if (permission != DownloadPermission.DOWNLOAD_ALLOWED) {
                                    CnCLogger.Log.i("Downloads not permitted: " + permission);
                                    blocked = true;
                                    // The permission code goes into attempts, the field that
                                    // mapStatus reads as its first argument.
                                    downloader.downloadStop.attempts = permission;
                                    downloader.downloadStop.failures = 1;
                                    downloader.downloadStop.stop(true);
                                }
                                if (downloader.retryState.active && !blocked) {
                                    downloader.scheduleDelayedDownload(downloader);
                                }
                            }
                        } catch (Exception e) {
                            CnCLogger.Log.e("Exception in check permissions at top level", e);
                        }
                    }
                    break;
                case MESSAGE:
                    DownloaderImpl downloader1 = (DownloaderImpl) msg.obj;
                    if (downloader1 == null) {
                        CnCLogger.Log.e("Found NULL DownloaderImpl handling message in iMessageHandler");
                    } else {
                        try {
                            downloader1.handleNextMessage();
                        } catch (Exception e) {
                            CnCLogger.Log.e("Exception in state messages at top level", e);
                        }
                    }
                    break;
                // Restart check scheduled by requestDownload after it found a previous thread
                // still alive.
                case RECOVER_DOWNLOADER:
                    DownloadContext context = (DownloadContext)msg.obj;
                    if (context == null) {
                        CnCLogger.Log.e("Found NULL payload handling message in iHandler");
                    }
                    if (context.downloader == null) {
                        CnCLogger.Log.e("Found NULL DownloaderImpl handling message in iHandler");
                    } else {
                        try {
                            context.downloader.recoverDownloader(context.thread);
                        } catch (Exception e) {
                            CnCLogger.Log.e("Exception while trying to recover downloader from unknown state");
                        }
                    }
                    break;
                default:
                    CnCLogger.Log.e("c[] Wrong message "+msg.what);
                    break;
            }
        }
    }

    /**
     * One task for the progress pool. It dispatches on its type to a segment save, a sync, a
     * progress update, a sanity check or the final completion.
     */
    static class DownloadProgressRunnable extends CnCDependancyExecutor.DependantRunnable implements RunnableHook.Hookable {
        private RunnableHook hook;
        /**
         * Set by DependantTaskRunner when a refused task is resubmitted; shouldSubmit checks it
         * for identifiers in the retries list.
         */
        private boolean ready = false;
        private final INamedRunnable.AssetDescriptor assetDescriptor;
        private final String name;
        /**
         * The task type, taken from Message.what.
         */
        final int priority;
        final DownloadMessage state;
        private final DownloadState downloadState;
        /**
         * Filled in by run; the sanity-check completion handler reads it to get the kill code for
         * the final completion.
         */
        Result result;

        @Override
        public Object Runnable() {
            return getSelf();
        }

        /**
         * The identifier is (descriptor.Asset_Id, type), where Asset_Id is the segment, file or
         * asset id chosen in submitMessage; the prerequisites come from
         * DownloadMessage.initialMessages.
         */
        public DownloadProgressRunnable(Message message, INamedRunnable.AssetDescriptor descriptor, CnCDependancyExecutor.ITaskExecutionCompleteHandler listener) {
            super(message.what, listener, new Dependency(descriptor.Asset_Id, message.what), ((DownloadMessage)message.obj).initialMessages());
            assetDescriptor = descriptor;
            name = "update_"+descriptor.Asset_Id + "_" + descriptor.Parent_Id + "_" + message.what + "_" + DownloaderImpl.messageTypeName(message.what);
            CnCLogger.Log.dev("Created  : DownloadMessage: " + Name() + "with _id " + TaskIdentifier());
            priority = message.what;
            state = (DownloadMessage)message.obj;
            downloadState = state.downloader.downloadState;
        }

        public <T> Result<T> getResult() {
            return result;
        }

        public void setReady(boolean b) {
            ready = b;
        }
        public boolean isReady() { return ready; }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("{");
            sb.append(" super={ ").append(super.toString()).append(" }").
               append(",\r\n").
               append("DownloadProgressRunnable={").
               append(", name='").append(name).append('\'').
               append(", assetDescriptor=").append(assetDescriptor).
               append('}');
            sb.append('}');
            return sb.toString();
        }

        @Override
        public void setRunnableHook(RunnableHook hook) {
            this.hook = hook;
        }

        @Override
        public String Name() {
            return name;
        }

        @Override
        public INamedRunnable.AssetDescriptor AssetDescriptor() {
            return assetDescriptor;
        }

        @Override
        public void run() {
            // dispatch based on type of message
            try {
                if (hook != null) {
                    hook.onStartRun(this, Thread.currentThread());
                }
                CnCLogger.Log.dev("DownloadMessage: " + Name());
                // During a flush only completion (20) and sanity-check (30) tasks run; the others
                // record -1 and return.
                if (downloadState.blocked && priority != DOWNLOAD_COMPLETE_NEW_ASSET && priority != CHECK_NEW_SEGMENTED_ASSET) {
                    CnCLogger.Log.dev("DownloadMessage: " + Name() + " not running because of flush :" + downloadState.blocked + " and Message: " + DownloaderImpl.messageTypeName((priority)));
                    result = new Result((Dependency) TaskIdentifier(), -1);
                } else {
                    CnCLogger.Log.dev("DownloadMessage: " + Name() + " Starting " + DownloaderImpl.messageTypeName((priority)));
                    switch (priority) {

                        case CHECK_NEW_SEGMENTED_ASSET:
                            result = new Result((Dependency) TaskIdentifier(), sanityCheckNewAsset());
                            break;
                        case REFRESH_SEGMENTED_ASSET_STATISTICS:
                            result = new Result((Dependency) TaskIdentifier(), refreshStats());
                            break;
                        case COMPLETE_SEGMENTED_ASSET_UPDATE:
                            result = new Result((Dependency) TaskIdentifier(), updateSegment());
                            break;
                        case SEGMENTED_ASSET_SYNC:
                            result = new Result((Dependency) TaskIdentifier(), syncSegments());
                            break;

                        case DOWNLOAD_UPDATE_MESSAGE:
                            boolean val = false;
                            // Progress updates are throttled by the worker's lastCheckTime: with a
                            // 3000 ms interval, an update arriving 2000 ms after the last check
                            // records false and does nothing.
                            if ((System.currentTimeMillis() - state.worker.lastCheckTime) >= downloadState.progressTracker.minimumUpdateInterval) {
                                val = updateProgress();
                            }
                            result = new Result((Dependency) TaskIdentifier(), val);
                            break;

                        case DOWNLOAD_COMPLETE_NEW_ASSET:
                            result = new Result((Dependency) TaskIdentifier(), completeNewAsset());
                            break;
                        default:
                            result = new Result((Dependency) TaskIdentifier(), -1);
                            CnCLogger.Log.e("UNHANDLED DOWNLOAD MESSAGE " + state);
                            break;
                    }
                    CnCLogger.Log.dev("DownloadMessage: " + Name() + " completed " + DownloaderImpl.messageTypeName((priority)));

                }
            } catch (Throwable th) {
                // On an exception, the hook's onEndRun receives the throwable instead of null. If
                // it returns true the error is dropped; otherwise the error is attached to result
                // when result already exists.
                Throwable e = th;
                if (hook != null && hook.onEndRun(this, e)) {
                    e = null;
                }
                hook = null;
                if (e != null && result != null) {
                    result.error = e;
                }
                return;
            }
            if (hook != null) {
                hook.onEndRun(this, null);
            }
            hook = null;
        }

        /**
         * Saves the segment's completion and reports progress for the file, to the observer after every
         * worker-limit count of completed segments and as a progress update at the configured percentage steps.
         */
        private boolean syncSegments()
        {
            int total = state.file.getTotalSegments();
            int segments = Math.min(state.file.getTotalSegmentsComplete(), total);
            state.segment.saveOnCompleteMessage(CommonUtil.getApplicationContext());
            int updateCount = downloadState.progressTracker.getWorkerLimit();
            boolean updated = false;
            // Example: a worker limit of 5 sends the file's counts to segmentsComplete after
            // segments 5, 10, 15 and so on.
            if (updateCount > 0 && (segments % updateCount) == 0) {
                Bundle bundle = new Bundle();
                // Send just the file as is
                if (state.file != null) {
                    bundle.putInt("virtuoso_file_id", state.file.getId());
                    bundle.putInt("virtuoso_file_status", state.file.getDownloadStatus());
                    bundle.putDouble("virtuoso_file_expected", state.file.getExpectedSize());
                    bundle.putDouble("virtuoso_file_current", state.file.getCurrentSize());
                    bundle.putInt("virtuoso_file_count", state.file.getTotalSegmentsComplete());
                }
                sendProgress(state.file, true);
                downloadState.observer.segmentsComplete(state.downloader, bundle);
                updated = true;
            }
            int percentRate = downloadState.progressTracker.minimumUpdateIntervalPercent;
            // Example: 250 segments and a 1 % step give 250 / 100 * 1 = 2, so every second
            // completed segment recomputes the percentage, and progress is sent when it has grown
            // by at least 1 over the value kept in worker.retryIndex. With fewer than 100 segments
            // the factor is 0 and this path is skipped.
            int percentFactor = total / 100;
            percentFactor *= percentRate;
            if (downloadState.progressTracker.minimumUpdateIntervalPercent < 100 && percentFactor > 0 && (segments % percentFactor) == 0) {
                // use full percentages..
                int percent = (int)(state.file.getFractionComplete() * 100.0);
                if ((percent - state.worker.retryIndex) >= downloadState.progressTracker.minimumUpdateIntervalPercent) {
                    state.worker.retryIndex = percent;
                    updateProgress();
                    updated = true;
                }
            }
            // When neither path reported, a plain progress update is still sent, so each sync
            // produces one.
            if (!updated) {
                sendProgress(state.file, true);
            }
            return true;
        }

        private boolean updateSegment()
        {
            // Saves the segment's state through its file, then sends the file's progress to the
            // observer.
            state.file.downloaderUpdateSegment(CommonUtil.getApplicationContext(), state.segment);
            //update stats
            sendProgress(state.file, true);
            return true;
        }

        private boolean updateProgress()
        {
            // Recording the check time first makes the next DOWNLOAD_UPDATE_MESSAGE wait a full
            // interval from now.
            state.worker.lastCheckTime = System.currentTimeMillis();
            // update
            state.file.downloaderUpdateSegment(CommonUtil.getApplicationContext(), state.segment);

            //update stats
            sendProgress(state.file, state.worker.fileCompleting);
            return true;
        }

        private boolean refreshStats()
        {
            // Sends the worker's asset to the observer as update type 2 and resets the worker's
            // check time.
            state.worker.notifyUpdate();
            return true;
        }

        /*
        Checks the segment count and content lengths of a new asset, handles invalid content,
        removes errored segments and fetches licenses for protected content. Returns the kill code.
         */
        private int sanityCheckNewAsset()
        {
            CnCLogger.Log.d("++ doNewAssetSanityCheck");
            // A non-zero incoming code, which is the transfer's own result, passes through
            // unchanged. The checks are also skipped during a flush, because isStopped returns the
            // blocked flag.
            int killCode = state.messageIndex;
            if (killCode == 0 && !state.worker.isStopped()) {
                SanityChecker checker = new SanityChecker(state.asset, downloadState);
                boolean validContent = true;
                if (!checker.checkCount(downloadState.maxSegmentErrors)) {
                    CnCLogger.Log.w("Error manifest incomplete");
                    validContent = false;
                } else if (!checker.validateContentLengths(downloadState.maxSegmentErrors)) {
                    CnCLogger.Log.w("Error invalid content length");
                    validContent = false;
                } else {
                    CnCLogger.Log.d(" doNewAssetSanityCheck passed");
                    if (state.asset.getType() == 4) {
                        double calculatedSize = checker.finalSize();
                        IEngVSegmentedFile segmentedFile = (IEngVSegmentedFile)state.asset;
                        segmentedFile.setValidatedFinalSize(calculatedSize);
                    }
                }
                if (!validContent) {
                    CnCLogger.Log.d(" doNewAssetSanityCheck failed handling invalid content");
                    // handleInvalidContent chooses the kill code for content that failed either
                    // check.
                    killCode = checker.handleInvalidContent(state.worker.owner);
                }

                if (killCode == 0) {
                    if (state.asset.getType() == 4) {
                        IEngVSegmentedFile file = (IEngVSegmentedFile)state.asset;
                        if (file.getSegmentErrorCount() > 0)
                        {
                            CnCLogger.Log.d(" doNewAssetSanityCheck has errored segments - removing them...");
                            int removed = checker.removeIncompleteFragments(state.worker.owner);
                            CnCLogger.Log.w("Removed incomplete Segments : " + removed);
                        }
                        CnCLogger.Log.d("fetching licenses if needed");
                        boolean protectedContent = file.isContentProtected();
                        boolean supportedProtection = file.contentProtectionTypeIsSupported();
                        boolean hasLicenses = file.hasLicenses(downloadState.context);
                        // Licences are fetched only for protected content of a supported type that
                        // has none yet; a failed fetch is logged and does not change the code.
                        if (protectedContent && supportedProtection && !hasLicenses) {
                            if (!file.fetchLicenses(downloadState.context)) {
                                CnCLogger.Log.w("fetch failed for protected content. supported Protection: "+file.contentProtectionTypeIsSupported());
                            } else {
                                CnCLogger.Log.d("Licenses Fetched");
                            }
                        } else {
                            CnCLogger.Log.d("Not fetching licenses protected: "+protectedContent+", supportedProtection:"+supportedProtection+", hasLicenses:" +hasLicenses);
                        }
                    }
                }
            }
            CnCLogger.Log.d("-- doNewAssetSanityCheck passed");
            return killCode;
        }

        private boolean completeNewAsset()
        {
            CnCLogger.Log.dev("c[ " + downloadState.assetId + "] ++ doNewAssetComplete");
            // Holds the worker's monitorLock, the same lock killDownload takes. A kill arriving
            // now therefore either lands in codeHistory before handleKillCodes reads it, or sees
            // fileCompleting and is handled at once.
            synchronized(state.worker.monitorLock) {
                try {
                    // handle completion of file and segmented assets
                    if (state.asset.getType() == 1 || state.asset.getType() == 4) {
                        CnCLogger.Log.dev("c[ " + downloadState.assetId + "]  doNewAssetComplete handle completion");
                        state.worker.handleFileCompletion(state.messageIndex, state.asset);
                    } else {
                        CnCLogger.Log.e("c[ " + downloadState.assetId + "] doAssetComplete invalid contentType[" + state.asset.getType() + "] completion reason -> " + state.messageIndex);
                    }
                    //now handle any kill conditions
                    CnCLogger.Log.dev("c[ " + downloadState.assetId + "]  doNewAssetComplete handle kill");
                    state.worker.handleKillCodes(state.messageIndex, state.worker.owner);
                } catch (Exception e) {
                    CnCLogger.Log.e("c[ " + downloadState.assetId + "] Uncaught exception in Download Completion: ", e);
                } finally {
                    //clear the download thread
                    state.downloader.downloadThread.compareAndSet(state.downloader.downloadThread.get(), null);
                    if (state.file != null) {
                        //release the segment provider
                        state.file.finalizeDownloadSegmentProvider();
                    }
                    //and request the next download
                    CnCLogger.Log.dev("c[ " + downloadState.assetId + "]  doNewAssetComplete requesting next");
                    // finish sends the process message that leads doNone to the next item and
                    // counts down the thread's completion latch; when cleanup has set keepOpen, it
                    // only counts down.
                    state.worker.finish();
                }
            }
            CnCLogger.Log.dev("c[ " + downloadState.assetId + "] -- doNewAssetComplete");
            return true;
        }

        /**
         * value tells the observer whether the file is completing; syncSegments and updateSegment
         * pass true.
         */
        private void sendProgress(IEngVSegmentedFile file, boolean value) {
            Bundle b = new Bundle();
            b.putParcelable("virtuoso_file", file);
            downloadState.observer.hlsProgressUpdate(state.downloader, b, value);
        }


        @Override
        public boolean requiresHook() {
            return true;
        }

        public static class Result<T>
        {
            /**
             * identifier is the task's own Dependency, value is the step's return value, and error
             * is any throwable that run attached.
             */
            Dependency identifier;
            T value;
            Throwable error;

            Result(Dependency identifier, T result) {
                this.identifier = identifier;
                value = result;
            }
            public Dependency identifier() {
                return identifier;
            }
            public T result() {
                return value;
            }
            public Throwable throwable() { return error; }
        }


        public DownloadProgressRunnable getSelf() {
            return this;
        }


    }

    /**
     * Identifier of a progress task or a segment download: an id plus a type.
     */
    static class Dependency {

        /**
         * id is a segment, file or asset id; priority is the task type, with 15 used by
         * SegmentScheduler for a queued segment download.
         */
        public final int id;
        public final int priority;

        Dependency(Dependency copy) {
            this(copy.id, copy.priority);
        }
        Dependency(int id, int priority) {
            this.id = id;
            this.priority = priority;
        }

        /**
         * Two identifiers are equal when both id and type match; shouldSubmit, onAfterExecute and
         * the pendingTasks removals rely on this.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            return obj instanceof Dependency && id == ((Dependency) obj).id && priority == ((Dependency) obj).priority;
        }

        /**
         * Types -1, 0, 7, 8 and 10 run as soon as they are taken; 9, 20, 30 and any unlisted type
         * report true and go through dependsOn.
         */
        public boolean needsDependencies() {
            switch (priority) {
                case -1:
                case 0:
                case REFRESH_SEGMENTED_ASSET_STATISTICS:
                case COMPLETE_SEGMENTED_ASSET_UPDATE:
                case DOWNLOAD_UPDATE_MESSAGE:
                    return false;
                default:
                    return true;
            }
        }

        // returns true where this message has to wait for the other one to complete
        public boolean dependsOn(Dependency other) {
            // Called only on types for which needsDependencies reports true. Example: (7,30) waits
            // for any listed 7, 8, 9 or 10 whatever the id, (7,20) waits for those and any 30 as
            // well, while (7,9) waits only for (7,8).
            switch (priority) {
                case -1:
                case 0:
                case REFRESH_SEGMENTED_ASSET_STATISTICS:
                case DOWNLOAD_UPDATE_MESSAGE:
                case COMPLETE_SEGMENTED_ASSET_UPDATE:
                    return false;
                case SEGMENTED_ASSET_SYNC:
                    return other.priority == COMPLETE_SEGMENTED_ASSET_UPDATE && other.id == id;
                case CHECK_NEW_SEGMENTED_ASSET:
                    return other.priority == COMPLETE_SEGMENTED_ASSET_UPDATE || other.priority == SEGMENTED_ASSET_SYNC || other.priority == DOWNLOAD_UPDATE_MESSAGE || other.priority == REFRESH_SEGMENTED_ASSET_STATISTICS;
                case DOWNLOAD_COMPLETE_NEW_ASSET:
                    return other.priority == COMPLETE_SEGMENTED_ASSET_UPDATE || other.priority == SEGMENTED_ASSET_SYNC || other.priority == DOWNLOAD_UPDATE_MESSAGE || other.priority == REFRESH_SEGMENTED_ASSET_STATISTICS || other.priority == CHECK_NEW_SEGMENTED_ASSET;
                default:
                    throw new IllegalArgumentException("Not  A DownloadMessage Type");
            }
        }

        /**
         * A segment sync may take the place of a queued update for the same segment.
         */
        public boolean isPlaceholder() {
            return priority == SEGMENTED_ASSET_SYNC;
        }

        /**
         * Gives the update (8) that a sync (9) may replace; any other type throws.
         */
        public Dependency toReplacement() {
            if (priority == SEGMENTED_ASSET_SYNC) {
                return new Dependency(id, COMPLETE_SEGMENTED_ASSET_UPDATE);
            } else {
                throw new IllegalArgumentException("Not a valid replacable identifier: "+ priority);
            }
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("");
            sb.append("_id : ").append(id);
            sb.append(", Priority : ").append(priority);
            return sb.toString();
        }

        @Override
        public int hashCode() {
            int result = 17;
            result = 31 * result + id;
            result = 31 * result + priority;
            result = 31 * result + super.hashCode();
            return result;
        }

    }

    /**
     * Permission codes returned by checkPermissions, with log names.
     */
    public static final class DownloadPermission
    {
        private DownloadPermission() {}

        /**
         * Names a permission code for the logs; anything outside 0..9 is INVALID_BLOCK.
         */
        static String describe(int  permission)
        {
            switch(permission)
            {
                case DownloadPermission.DOWNLOAD_ALLOWED:
                    return "DOWNLOAD_ALLOWED";
                case  DownloadPermission.DOWNLOAD_BLOCKED_CELL:
                    return "DOWNLOAD_BLOCKED_CELL";
                case  DownloadPermission.DOWNLOAD_BLOCKED_BATTERY:
                    return "DOWNLOAD_BLOCKED_BATTERY";
                case  DownloadPermission.DOWNLOAD_BLOCKED_HEADROOM:
                    return "DOWNLOAD_BLOCKED_HEADROOM";
                case  DownloadPermission.DOWNLOAD_BLOCKED_STORAGE:
                    return "DOWNLOAD_BLOCKED_STORAGE";
                case  DownloadPermission.DOWNLOAD_BLOCKED_PAUSED:
                    return "DOWNLOAD_BLOCKED_PAUSED";
                case  DownloadPermission.DOWNLOAD_BLOCKED_AUTHENTICATION:
                    return "DOWNLOAD_BLOCKED_AUTHENTICATION";
                case  DownloadPermission.DOWNLOAD_BLOCKED_WIFI:
                    return "DOWNLOAD_BLOCKED_WIFI";
                case  DownloadPermission.DOWNLOAD_BLOCKED_MAX_ASSETS_REACHED:
                    return "DOWNLOAD_BLOCKED_MAX_ASSETS_REACHED";
                case  DownloadPermission.DOWNLOAD_BLOCKED_ASSET_EXPIRED:
                    return "DOWNLOAD_BLOCKED_ASSET_EXPIRED";

               default:
                    return "INVALID_BLOCK";
            }
        }

        /**
         * Several callers use the literal values, such as 1 for cell, 4 for storage, 5 for paused
         * and 6 for authentication.
         */
        static final int DOWNLOAD_ALLOWED = 0;

        static final int DOWNLOAD_BLOCKED_CELL = 1;

        static final int DOWNLOAD_BLOCKED_BATTERY = 2;

        static final int DOWNLOAD_BLOCKED_HEADROOM = 3;

        static final int DOWNLOAD_BLOCKED_STORAGE = 4;

        static final int DOWNLOAD_BLOCKED_PAUSED = 5;

        static final int DOWNLOAD_BLOCKED_AUTHENTICATION = 6;

        static final int DOWNLOAD_BLOCKED_WIFI = 7;

        static final int DOWNLOAD_BLOCKED_MAX_ASSETS_REACHED = 8;

        static final int DOWNLOAD_BLOCKED_ASSET_EXPIRED = 9;
    }

    /**
     * Re-evaluates an engine that is not downloading and returns it to idle when the cause has
     * cleared. userRequested is true on the retry path and false for Resume. Example: a blocked
     * engine with permission 1 (cell) and a cell quota now above 0 turns permission into 0, so the
     * status becomes idle and the process message starts the next download.
     */
    private boolean doResume(boolean userRequested) {
        CnCLogger.Log.i("doResume+ " + userRequested);
        if (engineStatus.status() != 0) {
            int permission = checkPermissions();
            if (engineStatus.status() == 4) {
                double allowedCellQuota = downloadProvider.getAllowedCellQuota(this);
                double allowedStorageQuota = downloadProvider.getAllowedStorageQuota(this);
                CnCLogger.Log.d("c[ " + downloadState.assetId + "] New Storage Settings received store_usage[ "
                        + String.format(Locale.US, "%1$,.2f", Double.valueOf(allowedStorageQuota)) + " ] cell_usage[ "
                        + String.format(Locale.US, "%1$,.2f", Double.valueOf(allowedCellQuota)) + " ]");
                // a block caused by quota is lifted once the matching quota is available again
                boolean quotaAvailable;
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
            // An auth failure lifts only if the licence now verifies.
            if (engineStatus.status() == 6) {
                Common.LicenseError licenseState = new CommonUtil.LicenseVerifier(backplaneSettings, registry).verify()
                        .getLicenseState();
                if (licenseState.getError() == 0) {
                    permission = 0;
                } else {
                    CnCLogger.Log.d("AUTH FAILURE " + licenseState);
                }
            }
            // An error status lifts when maxErroredCount is below the number of queued items.
            if (engineStatus.status() == 5 && downloadState.assets.getDownloadQueue().maxErroredCount() < downloadState.assets
                    .getDownloadQueue().size()) {
                permission = 0;
            }
            // Only the Resume path may clear a pause here; a retry leaves a paused engine paused.
            if (!userRequested && permission == 5) {
                paused = false;
                permission = 0;
            }
            if (permission == 0) {
                CnCLogger.Log.i("on resume changing to idle");
                setIdleStatus();
            } else {
                // An authentication refusal becomes status 6 only if the backplane reports an
                // authentication status above 0; otherwise the status is left as it is.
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
            // Downloading and paused: a kill with code 0 is recorded, and handleKillCodes answers
            // code 0 with Resume when the engine is paused. If the kill throws, Resume is queued
            // directly.
            if (paused) {
                try {
                    DownloadThread thread = downloadThread.get();
                    if (thread != null) {
                        thread.killDownload(0, this);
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

    /**
     * Checks the state again after an item was deleted. While downloading, the current item is
     * killed only if it is the deleted id and its content state is no longer 0: 17 for state 3,
     * 515 for state 2 and 16 otherwise. A blocked engine becomes error if only max-errored items
     * remain, and otherwise idle; an error engine becomes idle once other items exist.
     */
    private boolean doDeletionComplete(int deletedId) {
        CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler doDeletionComplete+ status: " + engineStatus.status()
                + " received deletion for id: " + deletedId);
        switch (engineStatus.status()) {
            case 0:
                {
                    CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler currently downloading");
                    // The status can still be 0 after the download thread reference was cleared.
                    DownloadThread current = downloadThread.get();
                    if (current == null || current.asset == null) {
                        CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler no current download thread, not sending kill");
                        break;
                    }
                    int id = current.asset.getId();
                    if (deletedId == id) {
                        CnCLogger.Log.w("com.briridor.virtuososdk.DefaultMessageHandler Downloader is still downloading asset "
                                + id + " performing state check");
                        int contentstate = downloadState.assets.getDownloadQueue().contentstate(id);
                        CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler checking current download id: "
                                + id + " state: " + contentstate);
                        if (contentstate != 0) {
                            cancelDelayedDownload(this);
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
                                thread.killDownload(reason, this);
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
                    if (itemBundle != null && itemBundle.containsKey("JUST_MAX_ERRED_ITEMS")) {
                        changeStatus(5);
                    } else {
                        CnCLogger.Log.dev("do deletionComplete in blocked state does not have valid items in queue.");
                        applyStatusChange(1, new Bundle(), true);
                    }
                    sendProcessMessage(this);
                    break;
                }
            case 5:
                {
                    Bundle itemBundle = downloadProvider.getItemBundle(this);
                    if (itemBundle != null && itemBundle.containsKey("JUST_MAX_ERRED_ITEMS")) {
                        break;
                    }
                    CnCLogger.Log.dev("do deletionComplete in error state does not have valid items to download");
                    setIdleStatus();
                    sendProcessMessage(this);
                    break;
                }
            default:
                break;
        }
        CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler doDeletionComplete-");
        return true;
    }

    /**
     * After a flush, a downloading, blocked or error engine returns to idle and the queue is woken
     * so the next item can start; other statuses stay as they are.
     */
    private boolean doFlushEnd() {
        CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler c[ " + downloadState.assetId + "] doFlushEnd+");
        int status = engineStatus.status();
        switch (status) {
            case 0:
            case 4:
            case 5:
                setIdleStatus();
                sendProcessMessage(this);
                break;
            default:
                break;
        }
        CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler c[ " + downloadState.assetId + "] doFlushEnd-");
        return true;
    }

    /**
     * Starts a flush. A downloading engine is killed with 517, which completion and kill-code
     * handling both skip, so the aborted item is not reported. Other statuses only wake the queue,
     * where doNone leaves the state alone while blocked.
     */
    private boolean doFlushStart() {
        CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler c[ " + downloadState.assetId + "] doFlushStart+");
        boolean verifyState;
        switch (engineStatus.status()) {
            case 0:
                try {
                    cancelDelayedDownload(this);
                    DownloadThread thread = downloadThread.get();
                    if (thread != null) {
                        thread.killDownload(517, this);
                    }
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
        CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler c[ " + downloadState.assetId + "] doFlushStart-");
        if (verifyState) {
            sendProcessMessage(this);
        }
        return true;
    }

    /**
     * Re-reads the permissions: an idle engine that may not download becomes blocked (6 for a
     * licence or session failure, 4 otherwise), and a blocked one that may download again becomes
     * idle.
     */
    private void refreshState() {
        int permission = checkPermissions();
        int status = engineStatus.status();
        // Paused (5) does not block an idle engine here.
        if (status == 1 && permission != 0 && permission != 5) {
            if (permission == 6) {
                setAuthFailure();
            } else {
                changeStatus(4);
            }
        } else if ((status == 4 || status == 6) && permission == 0) {
            setIdleStatus();
        }
    }

    /**
     * Default action when the queue is empty; only an idle engine asks for a download.
     */
    private void doNone() {
        CnCLogger.Log.i("doNone+ status:" + engineStatus.status());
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
                if (!requestDownload()) {
                    CnCLogger.Log.i("No file provided for download or still blocked");
                }
                break;
            default:
                break;
        }
        CnCLogger.Log.i("doNone-");
    }

    /**
     * Log names for task types. An unknown type throws IllegalArgumentException, which also
     * affects building a DownloadProgressRunnable's name.
     */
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
			throw new IllegalArgumentException("Not  A DownloadMessage Type");
		}
	}

    /**
     * Type 8: saves one segment and sends progress; posted without a worker.
     */
    protected void postSegmentUpdate(final IEngVSegmentedFile file, final IEngVirtuosoFileSegment segment) {
        submitTask(new DownloadMessage(8, file, segment, null, this));
	}

    /**
     * Type 9: segment completion, which the dependency rules run after that segment's pending
     * update.
     */
    private void postSegmentComplete(final IEngVSegmentedFile file, final IEngVirtuosoFileSegment segment, DownloadThread thread) {
        submitTask(new DownloadMessage(9, file, segment, thread, this));
    }
	
    /**
     * Type 10: throttled progress update. It reads the worker's lastCheckTime, so the worker is
     * required.
     */
    private void postSegmentedAssetUpdate(final IEngVSegmentedFile file, final IEngVirtuosoFileSegment segment, DownloadThread thread) {
        submitTask(new DownloadMessage(10, file, segment, thread, this));
    }

    /**
     * Type 7: sends the asset to the observer through the worker.
     */
    private void postAssetUpdate(final IEngVAsset asset, DownloadThread thread) {
        submitTask(new DownloadMessage(7, asset, -1, thread, this));
	}

    /**
     * Type 20: final completion, with error as the result code.
     */
    private void postAssetComplete(final IEngVAsset asset, final int error, DownloadThread thread) {
        submitTask(new DownloadMessage(20, asset, error, thread, this));
	}
	
    /**
     * Type 30 runs first. When it finishes, its handler posts the type 20 completion with the
     * sanity result, or with 517 if a flush began meanwhile, so a transferred item passes the
     * check before completion.
     */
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
                        postAssetComplete(asset, (downloadState.blocked ? 517 : ((Integer) result.result())), thread);
                    } finally {
                        lock.unlock();
                    }
                }
            }
        });
	}
	
	/**
	 * During a flush only completion and sanity-check messages go through; a null message is
	 * ignored.
	 */
	private void submitTask(final DownloadMessage msg, CnCDependancyExecutor.ITaskExecutionCompleteHandler handler) {

        if (msg == null) {
            return;
        }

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
        final boolean segmentComplete = CommonUtil.DoubleCompare.equals(sizeValidation, contentLength);
        if (!segmentComplete) {
            CnCLogger.Log.w("Current size does not match content length: " + "current size: " + sizeValidation + ", " + "content length: " + contentLength);
        }
        return segmentComplete;
    }

    @Override
    public void rejectedExecution(final Runnable r, final ThreadPoolExecutor executor) {
        // Runs on the refusing thread. Resubmission is moved to rejectExecutor, and dropped once
        // the handler is stopping.
        CnCLogger.Log.dev("Rejected Execution for " + r.toString());
        if (((DownloadHandler) messageHandler).isStopped()) {
            CnCLogger.Log.dev("Shutting down so not rescheduling");
            return;
        }
        rejectExecutor.submit(new DependantTaskRunner(r, executor, lock));
    }
	
	/**
	 * Walks the queued progress tasks after a removal. Tasks for items whose content state is
	 * still 0 get false and are left alone. Update tasks for removed items get true and lose their
	 * pendingTasks entry. Completion and sanity-check tasks get false, but for states -1, 1, 2 and
	 * 3 their code is rewritten to 17 for state 3 and 16 otherwise, or 515 when purge is set, so
	 * the completion reports the removal.
	 */
	private void purgeTasks(final boolean purge) {
		
		try {
            lock.lock();
			
			final ArrayList<DownloadProgressRunnable> drained = new ArrayList<DownloadProgressRunnable>(downloadQueue.size());
			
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
            // Signalled in finally, so tasks waiting on removed entries test again even if the
            // drain throws.
            condition.signalAwaitableConditon();
            lock.unlock();
        }
	}
	
    /**
     * The descriptor id, and so the task identifier, is the segment id when there is one, else the
     * file id, else the asset id; the parent is always the asset id.
     */
    private void submitMessage(final Message msg, CnCDependancyExecutor.ITaskExecutionCompleteHandler handler) {
        if (msg != null && msg.obj != null) {
            DownloadMessage message = ((DownloadMessage) msg.obj);
            int segmentId;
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

    /**
     * Scheduled 10 s after requestDownload found the previous thread still alive. It acts only if
     * the engine is idle and that same thread is still current: it clears the thread, shuts down
     * both pools and interrupts the thread, then builds new pools, a new queue and a new hook
     * around the same lock, condition and lists, and wakes the queue.
     */
    private void recoverDownloader(DownloadThread th) {

        CnCLogger.Log.i("+checkRecoverDownloader");
        if (engineStatus.status() == 1) {
            DownloadThread current = downloadThread.get();
            if (current != null && current.getId() == th.getId()) {
                CnCLogger.Log.w("Trying to clean up hanging download thread");
                try {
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
                    downloadQueue = new OrderedBlockingDeque<DownloadProgressRunnable>();
                    threadPool = new CnCDependancyExecutor(spec.getMinimumUpdateThreads(), spec.getMinimumUpdateThreads(), new CnCThreadFactory("upd", Thread.NORM_PRIORITY + 1), downloadQueue);
                    // The new pool and queue get a hook of their own, as in the constructor.
                    hook = new DependencyHook(lock, pendingTasks, dependencies, condition, threadPool, downloadQueue);
                    threadPool.setHook(hook);
                    threadPool.setRejectedExecutionHandler(this);
                } catch (Exception e) {
                    CnCLogger.Log.e("checkRecoverDownload: Issue restarting threadpools. Downloader will not operate.", e);
                }
                sendProcessMessage(this);
            }
        }
        CnCLogger.Log.i("-checkRecoverDownloader");
    }
	
	/**
	 * Starts the provider's next item if nothing prevents it; returns true only when a
	 * DownloadThread was started.
	 */
	private boolean requestDownload() {
		CnCLogger.Log.i("requestDownload+");
		if (this.downloadState.blocked) {
			CnCLogger.Log.d("requestDownload- flush in progress: will wait..");
			return false;
		}
		if (!backplaneSettings.getBackplaneFeatureDisabled() && !backplaneSettings.getDownloadEnabled()) {
			CnCLogger.Log.d("requestDownload- device is not download enabled.");
			return false;
		}
		
		// A leftover thread is killed and checked again in 10 s if it is still alive, or dropped
		// if it is dead; either way this pass starts nothing.
		DownloadThread current = this.downloadThread.get();
		if (current != null) {
			CnCLogger.Log.e("requestDownload- Download Request while current download in progress. Forcing restart!!");
			if (current.isAlive()) {
				CnCLogger.Log.d("requestDownload- thread still appears to be alive");
				cancelDelayedDownload(this);
				current.killDownload(15, this);
				scheduleRestart(this, current);
			}
			else {
				CnCLogger.Log.d("requestDownload- thread dead, resetting state");
				cancelDelayedDownload(this);
				downloadThread.compareAndSet(downloadThread.get(), null);
				sendProcessMessage(this);
			}
			return false;
		}
		
		double allowedCellQuota = downloadProvider.getAllowedCellQuota(this);
		double allowedStorageQuota = downloadProvider.getAllowedStorageQuota(this);
		CnCLogger.Log.d("c[ " + this.downloadState.assetId + "] New Storage Settings received store_usage[ "
				+ String.format(Locale.US, "%1$,.2f", allowedStorageQuota) + " ] cell_usage[ "
				+ String.format(Locale.US, "%1$,.2f", allowedCellQuota) + " ]");
		
		// Blocked: proceed only if the block is gone or its quota has become available, for
		// example permission 4 with a storage quota above 0.
		if (engineStatus.status() == 4) {
			int blockReason = checkPermissions();
			boolean unblocked;
			switch (blockReason) {
			case 0:
				unblocked = true;
				break;
			case 1:
				unblocked = allowedCellQuota > 0.0;
				break;
			case 4:
				unblocked = allowedStorageQuota > 0.0;
				break;
			default:
				unblocked = false;
				break;
			}
			if (!unblocked) {
				CnCLogger.Log.d("requestDownload- still blocked " + blockReason);
				return false;
			}
		}
		
		// Auth failure: proceed only if the licence now verifies.
		if (engineStatus.status() == 6) {
			Common.LicenseError licenseState = new CommonUtil.LicenseVerifier(backplaneSettings, registry).verify().getLicenseState();
			if (licenseState.getError() != 0) {
				CnCLogger.Log.d("requestDownload- still blocked " + licenseState);
				return false;
			}
		}
		
		// The item bundle can override the worker limit and the progress intervals for this item.
		Bundle itemBundle = downloadProvider.getItemBundle(this);
		if (itemBundle != null) {
			if (itemBundle.containsKey("segment_download_progress_rate")) {
				this.downloadState.progressTracker.setWorkerLimit(itemBundle.getInt("segment_download_progress_rate"));
			}
			if (itemBundle.containsKey("virtuososdk.progressupdate.onMillisecond")) {
				this.downloadState.progressTracker.setMinimumUpdateIntervalMs(itemBundle.getLong("virtuososdk.progressupdate.onMillisecond"));
			}
			if (itemBundle.containsKey("virtuososdk.progressupdate.onPercent")) {
				this.downloadState.progressTracker.setMinimumUpdatePercent(itemBundle.getInt("virtuososdk.progressupdate.onPercent"));
			}
			
			Parcelable fileData = itemBundle.getParcelable("download_file_data");
			// A file to download: counters and quotas start fresh for it.
			if (fileData != null) {
				downloadState.allowedStorage = allowedStorageQuota;
				downloadState.startTime = System.nanoTime();
				downloadState.allowedCellQuota = allowedCellQuota;
				downloadState.currentStorage = 0.0;
				downloadState.currentCell = 0.0;
				downloadState.cellUsed = 0.0;
				downloadState.cellRate = 0.0;
				downloadState.maxSegmentErrors = downloadProvider.getMaxSegmentErrors();
				
				IEngVAsset asset = (IEngVAsset) fileData;
				CnCLogger.Log.i("c[ " + this.downloadState.assetId + "] Creating download thread for " + asset.getUuid());
				// compareAndSet from null keeps a single download thread; losing the race throws
				// UnhandledDownloadException.
				if (!this.downloadThread.compareAndSet(null, new DownloadThread(asset, this, this.downloadState))) {
					throw new UnhandledDownloadException("Download thread is still active");
				}
				// The status becomes downloading before the thread starts, so its first permission
				// checks see status 0.
				changeStatus(0);
				expiryTime = Long.MAX_VALUE;
				expiryTime = PermissionManager.effectiveExpiry(asset.getCompletionTime(), asset.getFirstPlayTime(),
						asset.getEndWindow(), asset.getEad(), asset.getEap());
				// The thread priority comes from the throttle, which gives MIN_PRIORITY.
				this.downloadThread.get().setPriority(this.downloadState.progressTracker.getThreadPriority());
				this.downloadThread.get().start();
				CnCLogger.Log.i("requestDownload-");
				return true;
			}
			
			// No file: when the queue holds only max-errored items, the mda, mad and mac variants
			// block the engine (4) and the plain variant sets error (5); otherwise the status is
			// left alone.
			if (itemBundle.containsKey("JUST_MAX_ERRED_ITEMS_WITH_MDA")) {
				CnCLogger.Log.d("c[" + this.downloadState.assetId + "] no file provided as queue only has erred and mda items.");
				changeStatus(4);
			}
			else if (itemBundle.containsKey("JUST_MAX_ERRED_ITEMS_WITH_MAD")) {
				CnCLogger.Log.d("c[" + this.downloadState.assetId + "] no file provided as queue only has erred and mad items.");
				changeStatus(4);
			}
			else if (itemBundle.containsKey("JUST_MAX_ERRED_ITEMS_WITH_MAC")) {
				CnCLogger.Log.d("c[" + this.downloadState.assetId + "] no file provided as queue only has erred and mac items.");
				changeStatus(4);
			}
			else if (itemBundle.containsKey("JUST_MAX_ERRED_ITEMS")) {
				CnCLogger.Log.d("c[" + this.downloadState.assetId + "] no file provided as queue only has erred items.");
				changeStatus(5);
			}
			else {
				CnCLogger.Log.d("c[" + this.downloadState.assetId + "] no file provided.");
			}
		}
		CnCLogger.Log.i("requestDownload-");
		return false;
	}
	
	private void changeStatus(int status) {
		changeStatusWithExtras(status, null);
	}
	
	private void changeStatusWithExtras(int status, Bundle extras) {
		applyStatusChange(status, extras, false);
	}
	
	private void logStatusChange(int status) {
		CnCLogger.Log.d("com.briridor.virtuososdk.HARNESS_NOTIFICATION_SENDER", "OLD: " + statusName(engineStatus.status()) +  " NEW: " + statusName(status));
	}

	/**
	 * Sets the status and tells the observer with update type 0, carrying a separate status
	 * object. An unchanged status is skipped unless force is set.
	 */
	private void applyStatusChange(int status, Bundle extras, boolean force) {
		CnCLogger.Log.d("c[ " + downloadState.assetId + "] Engine changing status: from " + engineStatus.status() + " to " + status);	
		if (status != engineStatus.status() || force) {
			logStatusChange(status);
			
			if (extras == null) {
				extras = new Bundle();
			}
			
			/* mark the bundle so the harness does not immediately issue a stop event */
			if (engineStatus.status() == 1 && status == 5) {
				extras.putBoolean("DO_NOT_ISSUE_STOP_NOTIFICATON", true);
			}
			
			engineStatus.setStatus(status);
			engineStatus.setExtras(extras);
			
			/* send an engine status to the observer */
			VirtuosoEngineStatus engStatus = new VirtuosoEngineStatus();
			engStatus.setExtras(extras);
			engStatus.setStatus(status);
			
			sendDownloadUpdate(0, engStatus);
		}
		else {
			CnCLogger.Log.i("Status is the same not sending status change");
		}
	}
    
    /**
     * Retrieves the current value of the feature flags from the registry.
     */
    int getFeatureFlags() {
    	String s = registry.get("sdkfeatureflags");
		// An empty or missing value gives 0; a non-numeric one throws NumberFormatException.
		if (!TextUtils.isEmpty(s)) {
    		return Integer.parseInt(s);
    	}
    	return 0;
    }

    /**
     * With flag bit 1 set, the engine blocks (4). Otherwise error (5) is announced, and the engine
     * is then set idle with the stop notification suppressed. Example: flags 3 give blocked; flags
     * 2 give error, then idle.
     */
    private void updateStatusFromFlags(Bundle extras) {
    	int flags = getFeatureFlags();
    	if (1 == (flags & 1)) {
    		changeStatusWithExtras(4, extras);
    	}
    	else {
    		changeStatusWithExtras(5, extras);
    		setStoppedQuietly();
    	}
    }
        
    private void setIdleStatus() {
    	changeStatus(1);
    }
    
    /**
     * Idle, carrying the same no-stop marker that applyStatusChange adds on a change from idle to
     * error.
     */
    private void setStoppedQuietly() {
    	Bundle extras = new Bundle();
    	extras.putBoolean("DO_NOT_ISSUE_STOP_NOTIFICATON", true);
    	changeStatusWithExtras(1, extras);
    }
    
	/**
	 * Wraps data in a bundle with its type and hands it to the observer under the same type.
	 */
	private void sendDownloadUpdate(int type, Parcelable data) {
    	Bundle bundle = new Bundle();
		bundle.putInt("download_update_type", type);
		bundle.putParcelable("download_update_data", data);
        this.downloadState.observer.downloadUpdate(this, type, bundle);		
	}
	
	public void setAuthFailure() {
		changeStatus(6);
	}
	
	/**
	 * Writes idle directly, with no observer update.
	 */
	public void clearAuthFailure() {
		if (engineStatus.status() == 6)
			engineStatus.setStatus(1);
	}
    
	@Override
	public void setTestSettings(Bundle settings) {
		// Merges test overrides into pendingBundle and fires the matching callbacks. A charging
		// value fires connect or disconnect only when it differs from the stored one, or on first
		// use; a battery level fires a level change when it is new or different.
		// enable_download_wifi also switches Wi-Fi itself through WifiManager. Example: stored
		// charging true and new false fires only onPowerDisconnected.
		boolean notifyDisconnect = false;
		boolean notifyConnect = false;
		boolean notifyLevelChange = false;

		if (settings != null) {
			if (pendingBundle.containsKey("battery_charging") && settings.containsKey("battery_charging")) {
				boolean charging = pendingBundle.getBoolean("battery_charging");
				boolean requestedStatus = settings.getBoolean("battery_charging");
				if (requestedStatus != charging) {
					notifyDisconnect = !requestedStatus;
					notifyConnect = requestedStatus;
				}
			} else {
				if (settings.containsKey("battery_charging")) {
					notifyConnect = settings.getBoolean("battery_charging");
					notifyDisconnect = !notifyConnect;
				}
			}
		
			if (pendingBundle.containsKey("battery_level") && settings.containsKey("battery_level")) {
				int level = pendingBundle.getInt("battery_level");				
				if (settings.getInt("battery_level") != level) {
					notifyLevelChange = true;
				}
			} else {
				if (settings.containsKey("battery_level") ){
					notifyLevelChange = true;
				}
			}
			pendingBundle.putAll(settings);
			if (pendingBundle.containsKey("enable_download_wifi")) {
				WifiManager wfm = (WifiManager) CommonUtil.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				if (wfm != null) {
					wfm.setWifiEnabled(pendingBundle.getBoolean("enable_download_wifi"));
				}
			}
		}
		
		if (notifyConnect) {
			onPowerConnected();
		}

		if (notifyDisconnect) {
			onPowerDisconnected();
		}

		if (notifyLevelChange) {
			onBatteryLevelChanged(pendingBundle.getInt("battery_level"));
		}
	}

	@Override
	public void clearTestSettings() {
		pendingBundle.clear();
	}
	
	/**
	 * Handle a new battery limit setting
	 */
	@Override
	public void BatterySettingChanged() {		
		config.putInt("battery_threshold", this.settings.getBatteryThresholdAsInt());
		// The -1 level is not used; the call just triggers the same retry or re-check as a real
		// level change.
		onBatteryLevelChanged(-1);
	}
	
	@Override
	public void InitiliazationComplete() {
		// grab the current battery threshold setting
		config.putInt("battery_threshold", this.settings.getBatteryThresholdAsInt());
		
		// Headers go to clientConfiguration, so the first download thread picks them up.
		setClientConfiguration(this.settings.getGlobalRequestHeaders(), this.settings.getHTTPConnectionTimeout(), this.settings.getHTTPSocketTimeout());
		
		// now set up the downloader state
		int status;
		// get downloader state
		String s = registry.get("downloader_init_state");
		// A missing or unparsable stored status becomes idle; a stored 2 also sets paused, so
		// checkPermissions reports 5.
		try {
			status = Integer.parseInt(s);
		} catch (Exception e1) {
			CnCLogger.Log.w("error parsing state defaulting to IDLE");
			status = 1;
		}
		
		if (status != 1) {
			paused = status == 2;
			changeStatus(status);
		}
		else {
			setIdleStatus();
		}
		// Wakes the queue so an idle engine can start downloading.
		sendProcessMessage(this);
	}
	
	@Override
	public void cleanup(final DownloaderInterfaces.IDownloaderCleanupObserver observer) {
		
		CnCLogger.Log.d("Called cleanup on downloader");
		// Order matters: stop the delayed polls and the CPU callbacks, stop the handler so queued
		// messages are ignored, and mark the hook as shutting down so interrupted waits let tasks
		// through while the pool drains.
		cancelDelayedDownload(this);
		cpuMonitor.removeObserver(this);
		((DownloadHandler)messageHandler).stop();
		hook.shutdown();
		
		final DownloadThread download = downloadThread.get();
		
		if (download != null) {
			try {
				// keepOpen makes finish skip the process message and keep its owner, since the
				// handler is stopped; 519 is the kill code used here.
				download.setKeepOpen(true);
				download.killDownload(519,this);
			}
			catch (Exception ignored) {}
		}
		
		// The executors are shut down at once; the rest waits on a separate thread so cleanup
		// returns quickly.
		rejectExecutor.shutdownNow();
		serviceExecutor.shutdownNow();
		downloadExecutor.shutdownNow();
		
		Thread stopThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Waits up to 60 s for the download workers, then up to 10 s for the download
					// thread's latch, which needs both the end of run and finish.
					downloadExecutor.awaitTermination(60, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					CnCLogger.Log.w("Exception while awaiting thread pool termination");
				}
				downloadExecutor = null;
				
				/* download thread release */
				if (download != null) {
					try {
						download.getDoneLatch().await(10, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						CnCLogger.Log.w("Exception while awaiting download thread termination");
					}
				}
				downloadThread.set(null);
				// The hook is detached before the progress pool shuts down and drains, for up to
				// 60 s.
				threadPool.setHook(null);
				threadPool.shutdown();
				try {
					threadPool.awaitTermination(60, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					CnCLogger.Log.w("Exception while awaiting thread pool termination");
				}
				threadPool = null;
				hook.releaseExecutorAndQueue();
				hook = null;
				
				downloadState.observer = null;
				cpuMonitor = null;
				// Clears pending MESSAGE and CHECK_PERMISSIONS messages before the looper quits.
				messageHandler.removeMessages(1);
				messageHandler.removeMessages(2);
				messageThread.quit();
				
				if (download != null){
					download.clearReferences();
				}
				
				if (observer != null) {
					observer.cleanupComplete();
				}
				CnCLogger.Log.d("Downloader shutdown complete");
			}
		});
		stopThread.start();
	}
	
	/**
	 * Cancel any downloads that are scheduled via the message queue.
	 */
	void cancelDelayedDownload(DownloaderInterfaces.IDownloader downloader) {
		// Removes only the CHECK_PERMISSIONS polls for this downloader.
		messageHandler.removeMessages(2, downloader);
	}
	
	/**
	 * Schedule a new download via the message handler to be run after a predetermined interval
	 */
	void scheduleDelayedDownload(DownloaderInterfaces.IDownloader downloader) {
		// One poll 3 s from now; the handler schedules the next one while the transfer stays
		// active and permitted.
		Message msg = new Message();
		msg.what = 2;
		msg.obj = downloader;
		messageHandler.sendMessageDelayed(msg, 3000L);
	}
	
	/**
	 * Schedule a new download restart that occurs on the download handler thread
	 */
	void scheduleRestart(DownloaderImpl downloader, DownloadThread downloadThread) {
		// RECOVER_DOWNLOADER, 10 s from now.
		Message msg = new Message();
		msg.what = 3;
		DownloadContext context = new DownloadContext();
		context.downloader = downloader;
		context.thread = downloadThread;
		msg.obj = context;
		messageHandler.sendMessageDelayed(msg, 10000L);	
	}
	
	@Override
	public boolean powerStatusOK() {
		// Example: threshold 50, not charging, level 40 gives false; charging at level 40 gives
		// true; a threshold of 150 is treated as 100.
		int threshold = config.getInt("battery_threshold", -1);
		if (threshold < 0)
		{
			CnCLogger.Log.d("Negative value for battery limit");
			return false;
		}
		boolean connected = pendingBundle.getBoolean("battery_charging",batteryMonitor.isCharging());
		int currentLevel = pendingBundle.getInt("battery_level", batteryMonitor.getLevel());
		// if charging with at least 10% left, or if threshold is zero, then proceed regardless
		if (connected && currentLevel >= 10 || (threshold == 0)) {
			return true;
		}
		// otherwise the level must reach the threshold, capped at 100
		return Math.min(100, threshold) <= currentLevel;
	}
	
	public boolean networkStatusOK(boolean attemptWifiEnable) {
		return CommonUtil.NetworkHelpers.networkStatusOK(downloadState.context, attemptWifiEnable);
	}
	/**
	 * Header bundle applied to every connection of later downloads, and pushed to the current
	 * thread when it changes.
	 */
	private Bundle clientConfiguration = null;


	/**
	 * Runs one item: asks for start permission, transfers the item, and posts the sanity check
	 * that leads to completion. Kill requests from other threads are recorded in codeHistory and
	 * cancelled.
	 */
	static class DownloadThread extends Thread{
		/**
		 * Content type of the last single-file response, used to give a file with no extension a
		 * MIME type at completion.
		 */
		private String contentType;
		/**
		 * Segmented result code. It stays 0 unless a segment fails, in which case that segment's
		 * status is stored; runDownload returns it.
		 */
		private AtomicInteger counter = new AtomicInteger();
		private Object lock = new Object();
		private long startTime = 0;
		/**
		 * Set by killDownload; transfers read it and return lastKillCode instead of their own
		 * result.
		 */
		private AtomicBoolean cancelled = new AtomicBoolean(false);
		/**
		 * Set when handleFileCompletion processes a result; after that, killDownload handles codes
		 * at once.
		 */
		private boolean fileCompleting = false;
		/**
		 * First non-zero kill code received before cancellation; codes arriving later only join
		 * codeHistory.
		 */
		private Integer lastKillCode = null;
        private Object stateLock = new Object();

        /**
         * Delegates to the platform's default hostname verifier.
         */
        static class DelegatingHostnameVerifier implements HostnameVerifier {
            private DelegatingHostnameVerifier() {}

            @Override
            public boolean verify(String hostname, SSLSession session) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        }

        /**
         * Every kill code received for this item, in order; handleKillCodes processes the list and
         * clears it.
         */
        private List<Integer> codeHistory = new ArrayList<Integer>();
        /**
         * Time of the last observer or progress update, read by the throttled progress task and by
         * downloadToFile.
         */
        private long lastCheckTime = 0L;
        /**
         * Reused by syncSegments to hold the last percentage reported.
         */
        private int retryIndex = 0;
        /**
         * Shared by killDownload and completeNewAsset.
         */
        private final Object monitorLock = new Object();
        /**
         * True when the segmented file has fewer segments than maxWorkerThreads; it skips the 1 ms
         * sleep in downloadToFile.
         */
        private boolean lowSegmentCount = false;
        private SSLSocketFactory socketFactory = null;
        private HostnameVerifier hostnameVerifier = null;

        /**
         * Set when power is connected during a transfer; a completion with code 3 then retries if
         * permissions allow.
         */
        volatile boolean retryRequested = false;

        private boolean keepOpen = false;

        private final Object finishLock = new Object();
        /**
         * Two counts, from the end of run and from finish; cleanup waits for both.
         */
        private CountDownLatch completionLatch = new CountDownLatch(2);
        private DownloaderImpl owner;
        private final DownloadState state;
        private final RetryState retryState;
        private final DownloadStop stop;
        private Bundle extras;
        private final BackplaneSettings backplaneSettings;
        private Settings settings;
        private CpuMonitor.CpuInfo cpuInfo;
        private final Bundle pendingBundle;

        /**
         * used for updating and notifying events
         */
        private EventInstance event;
        private IEngVAsset asset;
        private MemoryMonitor memoryMonitor;
        private VSInternalExtension securityExtension;

        /**
         * Takes the owner's shared retry and stop objects, headers and test overrides by
         * reference, so changes made to those objects are seen by this thread; setExtras replaces
         * the headers.
         */
        DownloadThread(IEngVAsset asset, DownloaderImpl owner, DownloadState downloadState) {
            super("VirtuosoDownloadThread-" + asset.getId());
            this.owner = owner;
            this.state = downloadState;
            retryState = owner.retryState;
            stop = owner.downloadStop;
            this.extras = owner.clientConfiguration;
            this.backplaneSettings = this.owner.backplaneSettings;
            this.settings = Settings.getInstance(state.context, state.assetId);
            cpuInfo = owner.cpuInfo;
            pendingBundle = owner.pendingBundle;
            event = new EventInstance(state.context, state.assetId);
            this.lastCheckTime = 0L;
            this.retryIndex = 0;
            this.asset = asset;
            fileCompleting = false;
            memoryMonitor = new MemoryMonitor(state.context);
            // Reuses the owner's security extension, or builds one and stores it on the owner.
            if (this.owner.securityExtension == null) {
                try {
                    securityExtension = new VSInternalExtension(this.owner.registry.get("root_keystore_dir_path"),
                            state.assetId);
                    this.owner.securityExtension = securityExtension;
                } catch (KeyStoreException kse) {
                    CnCLogger.Log.e("problem loading security for downloader", kse);
                }
            } else {
                securityExtension = owner.securityExtension;
            }
        }

        /**
         * Reports the flush flag.
         */
        public boolean isStopped() {
            return state.blocked;
        }

        /**
         * @return the completionLatch
         */
        public CountDownLatch getDoneLatch() {
            return completionLatch;
        }

        /**
         * Sends the process message that starts the next item and drops the owner reference,
         * unless cleanup has set keepOpen.
         */
        public void finish() {
            if (!keepOpen) {
                owner.sendProcessMessage(owner);
                owner = null;
            }
            completionLatch.countDown();
        }

        public void setExtras(Bundle bundle) {
            extras = bundle;
        }

        public void requestRetry() {
            retryRequested = true;
        }

        public void setKeepOpen(boolean b) {
            keepOpen = b;
        }

        public void clearReferences() {
            owner = null;
            asset = null;
            memoryMonitor = null;
            settings = null;
        }

        /**
         * Maps the final result code to an asset status and observer updates; it is skipped during
         * a flush or for 517. Example: 0 gives status 10, a completion event, update type 3 and a
         * quiet idle; 13 and 17 give status 11 with no event.
         */
        private void handleFileCompletion(int reason, IEngVAsset asset) {
            CnCLogger.Log.i("c[ " + state.assetId + "] HandleFileCompletion (HLS): url -> " + asset.getAssetURL()
                    + " uuid -> " + asset.getUuid() + " Reason -> " + reason + " ["
                    + CommonUtil.FileDownloadCompletion.FriendlyReason(reason) + "]");
            memoryMonitor.updateTotals(state.context);
            CnCLogger.Log.i("HandleFileCompletion Memory on " + asset.getUuid() + "  " + memoryMonitor.toString());

            Bundle bundle;
            if (!state.blocked && 517 != reason) {
                fileCompleting = true;
                boolean isFile = asset.getType() == 1;
                IEngVSegmentedFile segmented = null;
                IEngVFile file = null;
                if (isFile) {
                    file = (IEngVFile) asset;
                } else {
                    segmented = (IEngVSegmentedFile) asset;
                }

                switch (reason) {
                    case 0:
                    case 13:
                    case 17: {
                        if (reason == 13) {
                            CnCLogger.Log.e("Expired File should not have appeared in the downloader - marking as complete");
                        }
                        if (isFile) {
                            int start = file.internalFilePath().lastIndexOf(".");

                            // len counts the extension with its dot: '/a/b.mp4' gives 4 and is
                            // kept, while a path of five or more characters with no dot gives more
                            // than 5, so the server's type is used when no expected type exists.
                            int len = file.internalFilePath().length() - start;
                            if ((len > 5 || len < 2) && TextUtils.isEmpty(file.getExpectedMimeType())
                                    && !TextUtils.isEmpty(contentType)) {
                                // no usable extension: take the mime type reported by the server
                                file.setMimeType(contentType);
                            }
                        }
                        asset.setPending(false);
                        asset.setDownloadStatus(reason == 0 ? 10 : 11);
                        if (!isFile) {
                            segmented.setCompletedCount(segmented.getTotalSegments());
                        }
                        if (reason == 0) {
                            sendDownloadCompleteEvent(reason);
                        }
                        owner.sendDownloadUpdate(3, asset);
                        owner.setStoppedQuietly();
                        return;
                    }
                    // Cell, headroom, storage and unknown blocks: the asset is set to status 1,
                    // and the observer gets update type 4 with the reason.
                    case 1:
                    case 4:
                    case 5:
                    case 14: {
                        updateStatus(1);
                        bundle = new Bundle();
                        bundle.putInt("failure_reason", reason);
                        bundle.putParcelable("virtuoso_file", asset);
                        owner.sendDownloadUpdate(4, bundle);
                        return;
                    }
                    // Paused: the asset returns to pending, and the observer gets update type 2.
                    case 2: {
                        haltDownload();
                        bundle = new Bundle();
                        bundle.putInt("failure_reason", reason);
                        bundle.putParcelable("virtuoso_file", asset);
                        owner.sendDownloadUpdate(2, bundle);
                        return;
                    }
                    // Battery block: after update type 4, a retry is posted if power was connected
                    // meanwhile and permissions now pass.
                    case 3: {
                        updateStatus(1);
                        bundle = new Bundle();
                        bundle.putInt("failure_reason", reason);
                        bundle.putParcelable("virtuoso_file", asset);
                        owner.sendDownloadUpdate(4, bundle);
                        if (retryRequested) {
                            retryRequested = false;
                            if (owner.checkPermissions() == 0) {
                                owner.postRetryMessage();
                                return;
                            }
                        }
                        return;
                    }
                    // HTTP, file, MIME and size errors, plus 518: the asset gets a mapped status,
                    // and the engine blocks or errors according to the feature flags; 518 is
                    // reported as 7.
                    case 6:
                    case 8:
                    case 9:
                    case 10:
                    case 518: {
                        int failureReason = reason == 518 ? 7 : reason;
                        asset.setDownloadStatus(mapDownloadError(reason, false));
                        bundle = new Bundle();
                        bundle.putInt("failure_reason", failureReason);
                        bundle.putParcelable("virtuoso_file", asset);
                        owner.updateStatusFromFlags(bundle);
                        return;
                    }
                    // Network and max-error results: reported first, then a recovery is tried
                    // depending on the network.
                    case 7:
                    case 12: {
                        asset.setDownloadStatus(mapDownloadError(reason, false));
                        bundle = new Bundle();
                        bundle.putInt("failure_reason", reason);
                        bundle.putParcelable("virtuoso_file", asset);
                        owner.sendDownloadUpdate(4, bundle);
                        // just in case the network has changed by the time we propagate this, try and clear the bad state
                        NetworkInfo networkInfo = ((ConnectivityManager) state.context
                                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                        // A connected network while the recorded one is disconnected means the
                        // network came back, so a retry is posted if permitted. A connected
                        // network more than 30 s after the last change asks for a Wi-Fi reset.
                        // Otherwise a retry is posted.
                        if (networkInfo != null && networkInfo.isConnected()) {
                            if (owner.activeNetwork != null && !owner.activeNetwork.isConnected()) {
                                if (networkInfo.isConnected() && owner.checkPermissions() == 0) {
                                    CnCLogger.Log.d("Completion with network block and available network - trying internal resume");
                                    owner.postRetryMessage();
                                }
                                return;

                            } else if ((networkInfo.isConnected() || networkInfo.isAvailable())
                                    && System.currentTimeMillis() - owner.lastConnectivityChange > 30000L) {
                                // the network has been blocked for a while: attempt a wifi recovery
                                CnCLogger.Log.d("Long term network availability issue - requesting wifi reset on eng file");
                                CommonUtil.Broadcasts.sendLocalBroadcast("virtuoso.intent.action.WIFI_RESET");
                                LocalWifiMonitor.reset();
                                return;
                            }
                            CnCLogger.Log.d("Completion with network block and working network - trying internal resume");
                            owner.postRetryMessage();

                        } else {
                            CnCLogger.Log.d("Completion with network block and unavailable network - no action taken");
                        }
                        return;
                    }
                    // Priority change, sanity failure and 519: saved as status 1 and reported as
                    // update type 1, with 519 shown as 15.
                    case 15:
                    case 514:
                    case 519: {
                        updateStatus(1);
                        bundle = new Bundle();
                        bundle.putParcelable("virtuoso_file", asset);
                        state.observer.saveFileState(owner, bundle, true);
                        bundle.putInt("failure_reason", reason == 519 ? 15 : reason);
                        owner.sendDownloadUpdate(1, bundle);
                        return;
                    }
                    // Removal: observer update type 16 plus update type 1; 515 is shown as 16 and
                    // marked as remote.
                    case 16:
                    case 515: {
                        bundle = new Bundle();
                        bundle.putParcelable("virtuoso_file", asset);
                        bundle.putInt("failure_reason", reason == 515 ? 16 : reason);
                        if (reason == 515) {
                            bundle.putBoolean("INTERNAL_FILE_REMOVED_REMOTE", true);
                        }
                        state.observer.downloadUpdate(owner, 16, bundle);
                        owner.sendDownloadUpdate(1, bundle);
                        return;
                    }
                    // Authentication: saved and reported as update type 6; handleKillCodes then
                    // sets status 6.
                    case 18: {
                        updateStatus(1);
                        bundle = new Bundle();
                        bundle.putParcelable("virtuoso_file", asset);
                        state.observer.saveFileState(owner, bundle, true);
                        bundle.putInt("failure_reason", reason);
                        owner.sendDownloadUpdate(6, bundle);
                        return;
                    }
                    // Max-download and permission refusals: mapped status and update type 4.
                    case 19:
                    case 20: {
                        asset.setDownloadStatus(mapDownloadError(reason, false));
                        bundle = new Bundle();
                        bundle.putInt("failure_reason", reason);
                        bundle.putParcelable("virtuoso_file", asset);
                        owner.sendDownloadUpdate(4, bundle);
                        return;
                    }
                    // Permission refusals that block or error the engine through the feature
                    // flags.
                    case 21:
                    case 23:
                    case 24: {
                        asset.setDownloadStatus(mapDownloadError(reason, false));
                        bundle = new Bundle();
                        bundle.putInt("failure_reason", reason);
                        bundle.putParcelable("virtuoso_file", asset);
                        owner.updateStatusFromFlags(bundle);
                        return;
                    }
                    // Generic permission refusal: reported, then retried.
                    case 22: {
                        updateStatus(1);
                        bundle = new Bundle();
                        bundle.putInt("failure_reason", reason);
                        bundle.putParcelable("virtuoso_file", asset);
                        owner.sendDownloadUpdate(4, bundle);
                        owner.postRetryMessage();
                        return;
                    }
                    // 520 is reported as 23; run has already reset the stored permission code to
                    // -1 for it.
                    case 520: {
                        updateStatus(1);
                        asset.setDownloadStatus(mapDownloadError(23, false));
                        bundle = new Bundle();
                        bundle.putInt("failure_reason", 23);
                        bundle.putParcelable("virtuoso_file", asset);
                        owner.updateStatusFromFlags(bundle);
                        return;
                    }
                    default:
                        return;
                }
            }
        }

        /**
         * Processes the kill codes recorded while the item was downloading, after the completion
         * itself has been handled. Example: history [15, 2] with completion 15 drops the first
         * entry, then 2 sets paused. An unknown code throws IllegalArgumentException.
         */
        private void handleKillCodes(int completionCode, DownloaderImpl downloader) {

            CnCLogger.Log.d("c[ " + state.assetId + "] ++ handleKillCodes");

            if (!state.blocked && completionCode != 517) {
                CnCLogger.Log.i("c[ " + state.assetId + "] handleKillCodes:  size -> " + codeHistory.size());

                // drop a code that was already handled by the completion, unless it is the only success code
                if (!codeHistory.isEmpty() && codeHistory.get(0) == completionCode) {
                    if (!(codeHistory.size() == 1 && completionCode == 0 && codeHistory.get(0) == 0)) {
                        codeHistory.remove(0);
                    }
                }

                for (int code : codeHistory) {
                    CnCLogger.Log.i("c[ " + state.assetId + "] handlecode:  " + code);
                    switch (code) {
                        // Code 0 resumes an engine that was left paused.
                        case 0:
                            if (downloader.isPaused()) {
                                downloader.Resume();

                                CnCLogger.Log.i("c[ " + state.assetId + "] requesting resume");
                            } else {
                                CnCLogger.Log.i("c[ " + state.assetId + "] do nada");
                            }
                            break;
                        case 16:
                        case 17:
                        case 515:
                            // check that asset exists before processing
                            if (state.assets.get(asset.getId()) != null) {
                                CnCLogger.Log.i("c[ " + state.assetId + "] download thread completed remove requested");
                                Bundle bundle = new Bundle();
                                // Code 17 marks the asset as status 11 and saves it before the
                                // removal is reported; 515 is reported as 16 with the remote flag.
                                if (code == 17) {
                                    asset.setPending(false);
                                    asset.setDownloadStatus(11);

                                    Bundle stateBundle = new Bundle();
                                    stateBundle.putParcelable("virtuoso_file", asset);
                                    state.observer.saveFileState(downloader, stateBundle, true);
                                }

                                bundle.putParcelable("virtuoso_file", asset);
                                bundle.putInt("failure_reason", code == 515 ? 16 : code);
                                if (code == 515) {
                                    bundle.putBoolean("INTERNAL_FILE_REMOVED_REMOTE", true);
                                }
                                state.observer.downloadUpdate(downloader, 16, bundle);
                            } else {
                                CnCLogger.Log.i("c[ " + state.assetId
                                        + "] download thread completed remove requested - file not found");
                            }
                            break;
                        case 15:
                        case 519:
                            CnCLogger.Log.i("c[ " + state.assetId + "] do nada");
                            break;
                        case 2:
                            CnCLogger.Log.i("c[ " + state.assetId + "] setting paused state");
                            downloader.changeStatus(2);
                            break;
                        case 18:
                            CnCLogger.Log.i("c[ " + state.assetId + "] setting paused state");
                            downloader.changeStatus(6);
                            break;
                        default:
                            throw new IllegalArgumentException("Invalid kill code " + code);
                    }
                }
                CnCLogger.Log.i("c[ " + state.assetId + "] handleKillCodes clear");

                codeHistory.clear();
            }
        }

        /**
         * Records a stop request under monitorLock. Example: kills 16 then 2 before completion
         * leave lastKillCode at 16 and the history as [16, 2]; the transfer returns 16, completion
         * reports the removal, and handleKillCodes then applies the pause.
         */
        void killDownload(int code, DownloaderImpl downloader) {
            synchronized (monitorLock) {

                CnCLogger.Log.i("c[ " + state.assetId + "] kill Download:  uuid -> " + asset.getUuid() + " Reason -> "
                        + code);
                // current stop codes supported
                switch (code) {
                    case 0:
                    case 2:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 515:
                    case 517:
                    case 519:
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid kill code " + code);
                }

                boolean wasCancelled = cancelled.get();
                // if the completion has already run, process the code straight away
                if (fileCompleting) {
                    CnCLogger.Log.i("c[ " + state.assetId + "] kill file completion already run " + "received code "
                            + code);
                    codeHistory.add(code);
                    handleKillCodes(0, downloader);
                    lastKillCode = code;
                } else {

                    // Code 0 never becomes lastKillCode, and only the first kill before
                    // cancellation does.
                    if (!wasCancelled && code != 0) {
                        lastKillCode = code;
                    }
                    codeHistory.add(code);
                    cancelled.set(true);

                }

                CnCLogger.Log.i("c[ " + state.assetId + "] kill Download: code -> " + lastKillCode);

            }

        }

        /**
         * Any limit above -1, or a setting that always asks for permission, requires a
         * start-permission request.
         */
        private boolean hasDownloadLimits() {
            return backplaneSettings.getMaxDownloadsPerAccount() > -1L
                    || backplaneSettings.getMaxDownloadsPerAsset() > -1L
                    || backplaneSettings.getMaxCopiesPerAsset() > -1L
                    || settings.alwaysRequestPermission();
        }
		/**
		 * Used by getHostnameVerifier; delegates to the platform's default verifier.
		 */
		static class PlatformHostnameVerifier implements HostnameVerifier
		{
			private PlatformHostnameVerifier() {}

			@Override
			public boolean verify(String hostname, SSLSession session)
			{
				return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
			}
		}
		
		/** Implementation will run the download. */
		@Override
		@SuppressLint("NewApi")
		public void run()
		{
			// Order: set the connection-pool properties, then either complete an asset that
			// already has status 11 with code 13, or ask for start permission, report downloading,
			// transfer, and post the sanity check. Exceptions are logged, and the latch is still
			// counted down.
			try 
			{
				CnCLogger.Log.i("c[ " + state.assetId +"] Download thread started");

				memoryMonitor.updateTotals(state.context);
				CnCLogger.Log.i("Start run download Memory on " + asset.getUuid() + "  " + memoryMonitor.toString());

				configureHttpConnections(DownloadSpec.Instance().getMaxDownloadThreads(settings));

			// by pass
				if ( asset.getDownloadStatus() != 11 ) 
				{
					// while we are downloading we are always going to show that we are in a good state
					if( owner.engineStatus.status() != 0)
					{
						owner.changeStatus(0);
					}

					IAssetPermission permission = null;
					boolean downloadPermitted = true;
					int permissionErrorCode = asset.getDownloadPermissionCode();
					// The backplane is asked only when it is enabled, some limit applies and no
					// permission code is stored yet, meaning -1 or below.
					if (!backplaneSettings.getBackplaneFeatureDisabled() && (hasDownloadLimits() || asset.getAssetDownloadLimit() > -1) && permissionErrorCode <= -1)
					{

						DownloadStartPermissionRequest permissionRequest = new DownloadStartPermissionRequest(state.context, state.assetId, asset.getAssetId(), asset.getUuid(), asset.getAssetDownloadLimit());
						permissionRequest.executeToJson(state.context, new Bundle());
						downloadPermitted = permissionRequest.downloadPermitted();
						permissionErrorCode = permissionRequest.getPermissionResponseCode();
						permission = permissionRequest.getAssetPermission();
					}
					asset.setDownloadPermissionCode(permissionErrorCode);

					int cachedCode = asset.getDownloadStatus();
					asset.setDownloadStatus(2);
					asset.setPermissionResponse(permission);
					owner.sendDownloadUpdate(1, asset);

					if (!downloadPermitted)
					{
						// A download permission error code was received
						int downloadErrorCode;
						// Example: -63 gives 520 and resets the stored code to -1 so the next
						// attempt asks again; unknown codes give 22. These results go straight to
						// completion, without a sanity check.
						switch (permissionErrorCode)
						{
						case -300:
							downloadErrorCode = 23;
							break;
						case -64:
							downloadErrorCode = 24;
							break;
						case -63:
							downloadErrorCode = 520;
							asset.setDownloadPermissionCode(-1);
							break;
						case -62:
							downloadErrorCode = 21;
							break;
						case -61:
							downloadErrorCode = 20;
							break;
						default:
							downloadErrorCode = 22;
							break;
						}
						owner.postAssetComplete(asset, downloadErrorCode, this);
					}
					else
					{
						// attempt download
						lastCheckTime = System.currentTimeMillis();
						retryState.count = 0;
						retryRequested = false;
						
						// set the progress tracker throttle value from preferences
						state.progressTracker.setThrottleFactor(VirtuosoContentBox.getThrottleDownload(CommonUtil.getApplicationContext(), state.assetId));
						
						int retCode = downloadWithRetries();

						// Forces out any cellular bytes not yet reported.
						reportCellQuota(0, true);

						// check suspension state
						if(cancelled.get())
						{
							retCode = lastKillCode;
						}

						// treat repeated network errors on a cell-blocked asset as retryable
						if(retCode == 7)
						{
							// 518 applies only when no stop is set, permissions pass, the asset
							// previously had status 3 or 4, and fewer than MAX_DOWNLOAD_ERRORS
							// failures were counted.
							if(!stop.isSet() && owner.checkPermissions() == 0)
							{
								if(cachedCode == 3 || cachedCode == 4)
								{
									if(retryState.count < MAX_DOWNLOAD_ERRORS)
									{
										CnCLogger.Log.d("Downloader overriding completion state due to repetitive network errors on asset: " + asset.getAssetId());
										retCode = 518;
									}
								}
							}
						}
						// This transfer has consumed the stop, so it is cleared before the next
						// one.
						stop.reset();
						owner.postAssetSanityCheck(asset,retCode, this);
					}
				} 
				else
				{
					owner.postAssetComplete(asset,13,this);
				}
			
			} 
			catch (Exception e)
			{
			   CnCLogger.Log.e("c[ " + state.assetId + "] Uncaught exception in Download Thread: ", e);				
			}
			
			// download complete, everything is done so...
			completionLatch.countDown();
			CnCLogger.Log.d("VirtuosoDownloadThread run finished");
		}
		
		/**
		 * Maps a downloader return code to the blocked status for the asset
		 * @param code downloader return code
		 * @return the mapped status
		 */
		private int attemptDownload(int code)
		{
			// Example: a Wi-Fi refusal, 7, maps to 3, and a storage refusal, 4, maps to 1.
			return mapDownloadError(code, true);
		}

		/**
		 * Retries a transfer that failed after making progress. Each pass sends a start event when
		 * the backplane is on, sleeps 2.5 s once two failures have been counted, and runs
		 * runDownload again. A failure that read no bytes ends the loop with its code, and
		 * reaching MAX_DOWNLOAD_ERRORS failures returns 12 with an error event. Example: a first
		 * pass that dies after 500 KB retries, and a second that reads nothing ends with 7.
		 */
		private int downloadWithRetries() {
			int dlReturnCode;

			boolean retry = false;
			do {
				if (!backplaneSettings.getBackplaneFeatureDisabled())
				{
				// Reporting downloads starting.
					sendDownloadStartEvent();
				}
					
				if (retry) {
					CnCLogger.Log.w("tryDownloadItem(): Network failure -- trying again for asset: " + asset.getAssetURL());
					CnCLogger.Log.w("tryDownloadItem(): bytes read on the previous attempt: " + retryState.bytesRead);
				}
				
				if (retryState.count == 2) {
					// If downloads keep on failing past the second try,
					// pause before trying again.
					pauseBeforeRetry();
				}

				retryState.bytesRead = 0; // Reset the counter
				dlReturnCode = 7;
				try 
				{
					dlReturnCode = runDownload();
					
					// clear retry flag
					retry = false;
				} 
				catch (IOException e) 
				{
					CnCLogger.Log.w("tryDownloadItem(): IOException: " + e.getMessage());
			
					// Determine how to categorize the exception:
					//
					//   a) Disk space error.
					//   b) File access error.
					//   c) Network error.
					//
					e.printStackTrace();
					String dessDir = CommonUtil.Directory.getRoot(state.context);
				
					// ENOENT, or the storage root in the message, means files vanished during the
					// transfer, giving 8.
					if (e.getMessage() != null && (e.getMessage().contains("ENOENT") || e.getMessage().contains(dessDir))) 
					{
						// Files have disappeared midway through the download
						dlReturnCode = 8;
						CnCLogger.Log.w("Blocked on file access: ", e);
					}
					else 
					{
						try 
						{
							// check storage
							ExternalStorageInfo estor = ExternalStorageInfo.getInstance();
							estor.update();
							
							// With under 8 KiB free, or when storage cannot be read, the transfer
							// ends at once with 5.
							if (estor.getBytesFree() < 8192.0)
							{
								CnCLogger.Log.w("tryDownloadItem(): IOException: NO SPACE CHECK");
	
								// No space left on device
								return 5;
							}
						}
						catch (Throwable t) 
						{
							CnCLogger.Log.e("tryDownloadFile():  IOException: got exception ", t);
							return 5;
						}
					}
					retryState.count++;
					retry = true;
				} 
				catch (Throwable t) 
				{
					// Assume the exception is caused by the network
					CnCLogger.Log.w("tryDownloadItem(): Network problem -- unknown error: " + t.getMessage());
					
					retryState.count++;
					retry = true;
					dlReturnCode = 7;
				}

				if (retryState.count >= MAX_DOWNLOAD_ERRORS) 
				{
					// No more retries - give up
					CnCLogger.Log.e("c[ " + state.assetId + "] No internet connection: connection not usable");	
				
					// send event
					sendDownloadErrorEvent(dlReturnCode);
					return 12;
				}
			} 
			while (retry && retryState.bytesRead > 0);
			
			return dlReturnCode;
		}

		private void sendDownloadStartEvent()
		{
			// Any non-cellular connection is reported as wifi; the event data is the number of
			// bytes already on disk.
			String networkType = "wifi";
			if (CommonUtil.NetworkHelpers.isCell(state.context))
			{
				networkType = "cellular";
			}
			IEngVEvent virtuosoEvent = InterfaceFactory.virtuosoEvent("download_start", asset.getAssetId(), networkType);
			
			virtuosoEvent.setData((long) asset.getCurrentSize());
			event.addEvent(virtuosoEvent);
		}
		
		private void sendDownloadCompleteEvent(int error)
		{
			String networkType = "wifi";
			if (CommonUtil.NetworkHelpers.isCell(state.context))
			{
				networkType = "cellular";
			}
			IEngVEvent virtuosoEvent = InterfaceFactory.virtuosoEvent("download_complete", asset.getAssetId(), networkType);
			
			virtuosoEvent.setData((long) asset.getCurrentSize());
			event.addEvent(virtuosoEvent);
		}
		
		/**
		 * Sets the size first, then a text label for each listed code.
		 */
		private void sendDownloadErrorEvent(long error)
		{
			String networkType = "wifi";
			if (CommonUtil.NetworkHelpers.isCell(state.context))
			{
				networkType = "cellular";
			}
			
			IEngVEvent virtuosoEvent = InterfaceFactory.virtuosoEvent("download_error", asset.getAssetId(), networkType);
			
			virtuosoEvent.setData((long) asset.getCurrentSize());
			switch ((int)error)
			{
			case 0:
				virtuosoEvent.setData("Download Complete: Downloader(" + Long.toString( error) +")");
				break;
			case 1:
				virtuosoEvent.setData("Blocked Cell: Downloader(" + Long.toString( error) +")");
				break;
			case 2:
				virtuosoEvent.setData("Blocked On Paused Engine: Downloader(" + Long.toString( error) +")");
				break;
			case 3:
				virtuosoEvent.setData("Blocked Battery: Downloader(" + Long.toString( error) +")");
				break;
			case 4:
				virtuosoEvent.setData("Blocked On Headroom: Downloader(" + Long.toString( error) +")");
				break;
			case 5:
				virtuosoEvent.setData("Blocked On Storage: Downloader(" + Long.toString( error) +")");
				break;
			case 6:
				virtuosoEvent.setData("HTTP Error: Downloader(" + Long.toString( error) +")");
				break;
			case 7:
				virtuosoEvent.setData("Network Error: Downloader(" + Long.toString( error) +")");
				break;
			case 8:
				virtuosoEvent.setData("Error On File: Downloader(" + Long.toString( error) +")");
				break;
			case 9:
				virtuosoEvent.setData("Invalid MIME: Downloader(" + Long.toString( error) +")");
				break;
			case 10:
				virtuosoEvent.setData("Invalid Size: Downloader(" + Long.toString( error) +")");
				break;
			case 12:
				virtuosoEvent.setData("Blocked Max Errors: Downloader(" + Long.toString( error) +")");
				break;
			case 13:
				virtuosoEvent.setData("Asset Expired: Downloader(" + Long.toString( error) +")");
				break;
			case 14:
				virtuosoEvent.setData("Blocked Unknown: Downloader(" + Long.toString( error) +")");
				break;
			case 15:
				virtuosoEvent.setData("Asset Priority Change: Downloader(" + Long.toString( error) +")");
				break;
			case 16:
				virtuosoEvent.setData("Asset Removed: Downloader(" + Long.toString( error) +")");
				break;
			case 17:
				virtuosoEvent.setData("Asset Expired: Downloader(" + Long.toString( error) +")");
				break;
			case 18:
				virtuosoEvent.setData("Blocked Authentication: Downloader(" + Long.toString( error) +")");
				break;
			case 19:
				virtuosoEvent.setData("Blocked On Max Downloads: Downloader(" + Long.toString( error) +")");
				break;
			case 23:
				virtuosoEvent.setData("Blocked on External: Downloader(" + Long.toString( error) +")");
				break;
			case 512:
				virtuosoEvent.setData("Start Code: Downloader(" + Long.toString( error) +")");
				break;
			case 513:
				virtuosoEvent.setData("HTTP Retry: Downloader(" + Long.toString( error) +")");
				break;
			case 514:
				virtuosoEvent.setData("Asset Sanity Check Failure: Downloader(" + Long.toString( error) +")");
				break;
			case 515:
				virtuosoEvent.setData("Asset Removed Completely: Downloader(" + Long.toString( error) +")");
				break;
			default:
				break;
			}
			event.addEvent(virtuosoEvent);
		}
		
		/**  Delay a bit (2.5 seconds) before continuing.
		*/
		private void pauseBeforeRetry() 
		{
			try {
				CnCLogger.Log.i("pauseDownload: Delaying before next download attempt: " + System.currentTimeMillis());
				// An interrupt only ends the wait early.
				Thread.sleep(2500);
				CnCLogger.Log.i("pauseDownload: Resuming download: " + System.currentTimeMillis());
			} 
			catch (InterruptedException e) 
			{
			}
		}
		
		/**
		 * Returns the known socket factory
		 * for https connections
		 * @return SSLSocketFactory
		 */
		private SSLSocketFactory getSocketFactory()
		{
			// Built once per thread. If the security extension is missing or fails, the default
			// SSLSocketFactory is used.
			if ( socketFactory == null )
			{
				SocketFactory factory;
				try 
				{
					factory = securityExtension.getSSLSocketFactory();					
				} catch (Exception e) {
					CnCLogger.Log.e("problem loading socket factory for downloader", e);
					factory = SSLSocketFactory.getDefault();
				}							
				socketFactory = (SSLSocketFactory) factory;
			}
			return socketFactory;
		}
		
		private HostnameVerifier getHostnameVerifier()
		{
			if ( hostnameVerifier == null )
			{
				hostnameVerifier = new PlatformHostnameVerifier();
			}
			return hostnameVerifier;
		}


		/**
		 * sets up the desired http mode (http or https)
		 * @param url URL to open
		 * @return HttpURLConnection
		 * @throws IOException on failure
		 */
		private HttpURLConnection openConnection(URL url) throws IOException
		{
			// HTTPS connections get the thread's socket factory and hostname verifier. Both kinds
			// get timeouts from DownloadSpec and the default headers, which the callers' bundle
			// headers may then override.
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			if ( conn instanceof HttpsURLConnection )
			{
				HttpsURLConnection secConn = (HttpsURLConnection)conn;
				secConn.setSSLSocketFactory(getSocketFactory());
				secConn.setHostnameVerifier(getHostnameVerifier());
			}
			
			conn.setConnectTimeout(DownloadSpec.Instance().getSocketTimeout());
			conn.setReadTimeout(DownloadSpec.Instance().getConnectionReadTimeout());

			applyDefaultHeaders(conn);
			return conn;
		}

		/**
		 * Protected, for override to set your own set of http headers
		 * @param conn	HttpURLConnection
		 */
		protected void applyDefaultHeaders(HttpURLConnection conn)
		{
			// request uncompressed content
			conn.setRequestProperty("Accept-Encoding", "identity");
			conn.setRequestProperty("Connection", "Keep-Alive");
		}

		/**
		 * Protected, for override to set your own list of http headers
		 * @param conn HttpURLConnection
		 * @param bundle where to pickup header info from
		 */
		protected void applyBundleHeaders(HttpURLConnection conn, Bundle bundle)
		{
			if ( bundle != null )
			{
				// Each key's string value becomes a request header. setRequestProperty replaces an
				// earlier value with the same key, so bundles applied later win.
				for ( String key : bundle.keySet() )
				{
					String serverKey = key;
					String serverValue = bundle.getString(serverKey);					
					setHeader(conn, serverKey, serverValue);
				}
			}
		}

		/**
		 * Protected, for override used when setting headers
		 * @param conn	HttpURLConnection
		 * @param key	String key
		 * @param value String value
		 */
		protected void setHeader(HttpURLConnection conn, String key, String value)
		{
			conn.setRequestProperty(key, value);
		}

		/**
		 * Check number of http.maxConnections and update it if it does not match,
		 * and make sure http.keepAlive is enabled
		 * @param want number of connections we are retrieving items for
		 */
		void configureHttpConnections(int want)
		{
			// These are process-wide system properties used by the platform's connection pooling;
			// each thread start sets them if they differ.
			int httpMaxCon = 0;
			String httpMaxConString = System.getProperty("http.maxConnections");
			if(TextUtils.isEmpty(httpMaxConString))
			{
				httpMaxCon = 0;
			}
			else
			{
				httpMaxCon = Integer.valueOf(httpMaxConString);
			}
			CnCLogger.Log.d("checking http.maxConnections current="+httpMaxCon+" want="+want);
			if(httpMaxCon != want)
			{
				CnCLogger.Log.d("attempting to update http.maxConnections to "+want);
				System.setProperty("http.maxConnections", ""+want);
				CnCLogger.Log.d("after set the property http.maxConnections is: " + System.getProperty("http.maxConnections"));
			}
			else
			{
				CnCLogger.Log.d("property http.maxConnections is already good at " + httpMaxCon);
				httpMaxConString = System.getProperty("http.keepAlive");
			}
			CnCLogger.Log.d("property http.keepAlive is  " + httpMaxConString);
			if(TextUtils.isEmpty(httpMaxConString) || "false".equalsIgnoreCase(httpMaxConString))
			{
				System.setProperty("http.keepAlive", "true");
				CnCLogger.Log.d("property http.keepAlive is  now set as: " + System.getProperty("http.keepAlive"));
			}


		}

		/**
		 * Downloads a single file with local retries and returns its code. The cancelled argument
		 * is the fresh flag from runDownload, separate from the thread's field of the same name.
		 * Unknown-host and unexpected errors count toward retries, socket timeouts allow one more
		 * pass, and IO errors are classed as file, space or network errors. The loop continues
		 * only while the failure still made progress and nothing cancelled it.
		 */
		private int downloadFile(int fileSequence, AtomicBoolean cancelled) throws Exception
		{

			int dlReturnCode;
			boolean hostError = false;
			boolean bytesGot = false;
			boolean hasRetried = false;

			int retries = 0;
			int socketExceptionRetries = 0;

			do {

				hostError = bytesGot = false;

				double bytes = asset.getCurrentSize();

				try {

					dlReturnCode = download((IEngVFile) asset, fileSequence, cancelled);

					// HTTP block error - possibly have an incomplete segment 
					if( 513 == dlReturnCode && !hasRetried)
					{
						// A 513 gets one extra try first; then 10, 9, 6 and 513 are retried until
						// the try counter reaches MAX_DOWNLOAD_ERRORS, which is two more calls
						// when it is 3.
						hasRetried = true;
						dlReturnCode = download((IEngVFile) asset, fileSequence, cancelled);
					}
					
					// file size or MIME error, or HTTP, allow retries in this scenario
					if(10 == dlReturnCode
						|| 9 == dlReturnCode
						|| 6 == dlReturnCode
						)
					{
						int tries = 1;
						while((10 == dlReturnCode
								|| 9 == dlReturnCode
								|| 513 == dlReturnCode
								|| 6 == dlReturnCode
								) && tries < MAX_DOWNLOAD_ERRORS)
						{
							CnCLogger.Log.d("received a http error or file size error retry attempt "+tries);
							dlReturnCode = download((IEngVFile) asset, fileSequence, cancelled);
							tries++;
						}
					}
					retryState.count = 0;	
				} 
				catch (UnknownHostException e) 
				{
					CnCLogger.Log.w("tryDownloadItem(): Network unavaialble -- Received unknown host excpetion: " + e.getMessage());
		
					retryState.count++;

					// send Host network unavailable
					CommonUtil.Broadcasts.sendBroadcast("virtuoso.intent.action.UNKNOWN_HOST", LocalWifiMonitor.class);

					retries++;
					retryState.bytesRead = (long) (asset.getCurrentSize() - bytes);
					bytesGot = asset.getCurrentSize() - bytes > 0;
					hostError = true;
					dlReturnCode = 7;
				} 
				catch (SocketTimeoutException e) 
				{
					socketExceptionRetries++;
					// Only the first timeout allows another pass.
					bytesGot = socketExceptionRetries < 2;
					hostError = true;
					dlReturnCode = 7;
				} 
				catch (IOException e) 
				{
					// An IO error after cancellation returns 519.
					if(cancelled.get())
					{
						// return stored killcode
						dlReturnCode = 519;
					}
					else
					{
						CnCLogger.Log.w("tryDownloadItem(): IOException: " + e.getMessage());
						// Determine how to categorize the exception:
						//
						//   a) Disk space error.
						//   b) File access error.
						//   c) Network error.
						//
						String msg = e.getMessage();
						// The default is 5, no space; ENOENT makes it 8, ENOSPC keeps 5, and
						// anything else becomes 7 unless under 8 KiB is free.
						dlReturnCode = 5;
	
						if (msg != null && msg.contains("ENOENT")) {
							// Files have disappeared midway through the download
							dlReturnCode = 8;
							CnCLogger.Log.w("Blocked on file access: ", e);
	
						} 
						else if (msg != null && msg.contains("ENOSPC")) 
						{
							CnCLogger.Log.w("tryDownloadItem(): IOException: NO SPACE CHECK 1");
						} 
						else {
							try {
								// check storage
								ExternalStorageInfo estor = ExternalStorageInfo.getInstance();
								estor.update();
								if (estor.getBytesFree() < 8192.0) {
									CnCLogger.Log.w("tryDownloadItem(): IOException: NO SPACE CHECK 2");
								} else {
	
							// Assume the exception is caused by the network
									dlReturnCode = 7;
								}
							} catch (Throwable t) {
							}

						}
						retryState.count++;

						retryState.bytesRead = (long) (asset.getCurrentSize() - bytes);
						bytesGot = asset.getCurrentSize() - bytes > 0;
						hostError = true;
					}
				} 
				catch (Throwable t) 
				{
					// Assume the exception is caused by the network
					CnCLogger.Log.w("tryDownloadItem(): Network problem -- unknown error: " + t.getMessage());
					retryState.count++;
					retries++;

					retryState.bytesRead = (long) (asset.getCurrentSize() - bytes);
					bytesGot = asset.getCurrentSize() - bytes > 0;
					hostError = true;
					dlReturnCode = 7;
				}

				// Only unknown-host and unexpected errors count here; when MAX_DOWNLOAD_ERRORS is
				// 3, the third of them ends the download with 12.
				if (retries >= MAX_DOWNLOAD_ERRORS) 
				{
					// No more retries - give up
					CnCLogger.Log.e("c[ " + state.assetId + "] No internet connection: connection not usable");	
					
					// The mapped status is recorded on the asset before giving up, so its blocked
					// state matches the last error.
					asset.setDownloadStatus(
							mapDownloadError(dlReturnCode, true));

					// send event
					sendDownloadErrorEvent(dlReturnCode);
					return 12;
					
				}
			} while ((hostError && bytesGot) && !cancelled.get());

			return dlReturnCode;
		}

        /**
         * Hostname verifier that applies the platform's default host name check.
         */
        @SuppressLint("BadHostnameVerifier")
        static class AcceptAllHostnameVerifier implements HostnameVerifier {
            /**
             * Captured once, when the class loads.
             */
            private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

            private AcceptAllHostnameVerifier() {}

            @Override
            public boolean verify(String hostname, SSLSession session) {
                return PLATFORM_VERIFIER.verify(hostname, session);
            }
}

        /**
         * Execute a DownloadThread unit.
         *
         * @return status of the downloadItem() function.
         */
        private int runDownload() throws Exception  {
            CnCLogger.Log.i("c[ " + state.assetId + "] DownloadItem");
            int status = 0;
            // Marks the transfer active and schedules the first 3 s permission poll; every return
            // path below cancels it again.
            retryState.active = true;
            owner.scheduleDelayedDownload(owner);
            final boolean usingWifi = !CommonUtil.NetworkHelpers.isCell(state.context);
            CommonUtil.NetworkHelpers.logNetwork(state.context);
            // 1 for Wi-Fi or any other non-cellular network and 0 for cellular; it is passed down
            // as connectionType, which turns on cellular accounting.
            final int networkPreference = usingWifi ? 1 : 0;
            if( networkPreference == 0) {
                CnCLogger.Log.d("USING CELL NETWORK");
            } else {
                CnCLogger.Log.d("USING WIFI NETWORK");
            }

            // A stop set by an earlier poll ends this attempt with its mapped code.
            if (stop.isSet()) {
                int mstatus = stop.attempts;
                int fstatus = stop.failures;
                CnCLogger.Log.i("downloadItem(): Download being stopped: " + mstatus);
                owner.cancelDelayedDownload(owner);
                return mapStatus(mstatus, fstatus);
            }

            // Permission refusals are mapped by attemptDownload; for example, a cellular refusal,
            // 1, returns 1.
            status = owner.checkPermissions();
            if(status != 0) {

                status = owner.checkPermissions();
                CnCLogger.Log.i("Downloads not permitted: " + status);
                owner.cancelDelayedDownload(owner);
                return attemptDownload(status);
            }
            ((CnCDependancyExecutor)owner.threadPool).ResetPlacementTracker();
            try {
                // Set up speed tracking
                state.longSpeedTracker.start();
                state.downloadThroughput.start();
                state.cellThroughput.reset();
                state.cellThroughput.start();
                // Select the appropriate download routine for asset based on contentType
                if (asset.getType() == 1) {
                    CnCLogger.Log.d("com.briridor.virtuososdk.TIMED_DOWNLOAD Start SINGLE " + (new Date().getTime() / 1000L));
                    status = 0;
                    // 516 is a throughput drop: download again
                    do {
                        if (status == 516) {
                            CnCLogger.Log.d("file download returned THROUGHPUT_DROP");
                        }
                        status = downloadFile(networkPreference, new AtomicBoolean(false));
                    } while (status == 516);
                    if (stop.isSet()) {
                        stop.reset();
                    }
                    CnCLogger.Log.d("com.briridor.virtuososdk.TIMED_DOWNLOAD Stop SINGLE " + (new Date().getTime() / 1000L));
                } else if (asset.getType() == 4) {
                    CnCLogger.Log.d("com.briridor.virtuososdk.TIMED_DOWNLOAD Start HLS " + (new Date().getTime() / 1000L));
                    CnCLogger.Log.d("DWLDMonitor Start HLS " + new Date());
                    // downloadSegmentedFile counts the latch down once all segments are done,
                    // either in the sequential loop or through the last worker.
                    CountDownLatch latch = new CountDownLatch(1);
                    downloadSegmentedFile((IEngVSegmentedFile) asset, networkPreference, latch);
                    try {
                        latch.await();
                    } catch(InterruptedException iex) {
                        CnCLogger.Log.d("Handled exception " + iex.getClass().getSimpleName());
                    }
                    if (stop.isSet()) {
                        stop.reset();
                    }
                    // counter holds the segmented result: 0, or the status of a segment that
                    // failed.
                    status = counter.get();
                    retryState.active = false;
                    CnCLogger.Log.d("com.briridor.virtuososdk.TIMED_DOWNLOAD Stop HLS " + (new Date().getTime() / 1000L));
                    CnCLogger.Log.d("DWLDMonitor END HLS " + new Date());
                    CnCLogger.Log.d("END DOWNLOAD total reserved storage unaccounted " + state.cellUsed);
                    CnCLogger.Log.d("END DOWNLOAD total reserved cell unaccounted" + state.cellRate);

                } else {
                    CnCLogger.Log.e("c[ " + state.assetId + "] downloadItem invalid contentType[" + asset.getType() + "]");
                    throw new RuntimeException("Invalid asset for download");
                }
            } finally {
                owner.cancelDelayedDownload(owner);
            }
            return status;
        }

        /**
         * Download one fragment of a segmented file.
         *
         * This function handles networking errors and retries.
         *
         * @return Download status for this fragment.
         */
        private int downloadFragmentWithRetries(IEngVSegmentedFile vfile,
                                             IEngVirtuosoFileSegment fragment,
                                             int networkPreference,
                                             AtomicBoolean abort) {
            // An encryption segment whose keys the file does not download is skipped, with sizes
            // of 0 so it counts as complete.
            int status = 0;
            if (vfile.downloadEncryptionKeys() || !fragment.isEncryptionSegment()) {
                double currentSize = 0;

                if (stop.isSet()) {
                    int mstatus = stop.attempts;
                    int fstatus = stop.failures;
                    CnCLogger.Log.i("download fragment (" + "): Download being stopped: " + mstatus);
                    owner.cancelDelayedDownload(owner);
                    return mapStatus(mstatus, fstatus);
                }

                status = owner.checkPermissions();
                if(status != 0) {

                    status = owner.checkPermissions();
                    CnCLogger.Log.i("Downloads (fragment ) not permitted: " + status);
                    owner.cancelDelayedDownload(owner);
                    return attemptDownload(status);
                }

                int errorCount = 0;
                int socketTimeouts = 0;
                boolean doNetworkRetry = false;
                boolean retryAllowed;
                boolean failedOnE2BIG = false;
                if (TextUtils.isEmpty(fragment.internalFilePath())) {
                    fragment.generateFilePath();
                }

                // Status 2 is saved before the transfer, through a type 8 task.
                fragment.setDownloadStatus(2);
                owner.postSegmentUpdate(vfile, fragment);

                do {
                    currentSize = fragment.getCurrentSize();
                    if (doNetworkRetry) {
                        CnCLogger.Log.w("downloadFrag(): Network failure -- trying again for fragment: " + fragment.getRemotePath());
                        CnCLogger.Log.w("downloadFrag(): bytes read on the previous attempt: " + retryState.bytesRead);
                    }
                    retryState.bytesRead = 0;

                    try {
                        status = downloadFragment(fragment, networkPreference, abort);

                        // a first status of 513 gets one extra attempt
                        if (513 == status && !failedOnE2BIG) {
                            failedOnE2BIG = true;
                            status = downloadFragment(fragment, networkPreference, abort);
                        }

                        // Retry failed statuses until the attempt limit is reached.
                        int attempts = 1;
                        while ((10 == status || 9 == status || 513 == status || 6 == status)
                                && attempts < MAX_DOWNLOAD_ERRORS) {
                            status = downloadFragment(fragment, networkPreference, abort);
                            attempts++;
                        }

                        doNetworkRetry = false;
                        retryAllowed = false;

                    } catch (UnknownHostException uhe) {
                        CnCLogger.Log.w("downloadFrag(): Network unavaialble -- Received unknown host excpetion: " + uhe.getMessage());
                        CommonUtil.Broadcasts.sendBroadcast("virtuoso.intent.action.UNKNOWN_HOST", LocalWifiMonitor.class);
                        // An unknown host counts as an error but does not retry within this loop.
                        errorCount++;
                        final double byteReadsInAttempt = fragment.getCurrentSize() - currentSize;
                        retryState.bytesRead = (long) byteReadsInAttempt;
                        doNetworkRetry = true;
                        status = 7;
                        retryAllowed = false;
                    } catch (SocketTimeoutException ste) {
                        CnCLogger.Log.d("Socket timeout on: " + fragment.getId() + " with count: " + socketTimeouts);
                        // One timeout allows another pass; the second ends the loop.
                        retryAllowed = (++socketTimeouts < 2);
                        doNetworkRetry = true;
                        status = 7;
                    } catch (IOException e) {
                        if(abort.get()) {
                            status = 519;
                            doNetworkRetry = false;
                        } else {
                            CnCLogger.Log.w("downloadFrag(): IOException: " + e.getMessage());
                            doNetworkRetry = true;
                            String msg = e.getMessage();
                            if(null != msg && msg.contains("ENOENT")) {
                                // repeated file access
                                CnCLogger.Log.w("Blocked on file access: ", e);
                                status = 8;
                            } else if(msg != null && msg.contains("ENOSPC")) {
                                CnCLogger.Log.w("downloadFrag(): IOException: NO SPACE CHECK 1");
                                status = 5;
                            } else {
                                status = 5;
                                try {
                                    ExternalStorageInfo info = ExternalStorageInfo.getInstance();
                                    info.update();
                                    if(info.getBytesFree() < 8192) {
                                        CnCLogger.Log.w("downloadFrag(): IOException: NO SPACE CHECK 2");
                                        status = 5;
                                    } else {
                                        status = 7;
                                    }
                                }
                                catch(Throwable t) {
                                    // keep the no-space status
                                }
                            }
                        }
                        // IO errors do not retry here; the result goes back to the caller.
                        retryAllowed = false;
                    } catch (Exception e) {
                        CnCLogger.Log.w("downloadFrag(): Network problem -- Received a network error: " + e.getMessage());
                        errorCount++;
                        final double byteReadsInAttempt = fragment.getCurrentSize() - currentSize;
                        retryState.bytesRead = (long) byteReadsInAttempt;
                        // Other errors retry only if this attempt read bytes.
                        retryAllowed = byteReadsInAttempt > 0;
                        doNetworkRetry = true;
                        status = 7;
                    } catch (Throwable t) {
                        CnCLogger.Log.w("downloadFrag(): Network problem -- unknown error: " + t.getMessage());
                        errorCount++;
                        final double byteReadsInAttempt = fragment.getCurrentSize() - currentSize;
                        retryState.bytesRead = (long) byteReadsInAttempt;
                        retryAllowed = byteReadsInAttempt > 0;
                        doNetworkRetry = true;
                        status = 7;
                    }

                    // Example: with MAX_DOWNLOAD_ERRORS at 3, the third counted error saves the
                    // mapped status and returns 12.
                    if (errorCount >= MAX_DOWNLOAD_ERRORS) {
                        CnCLogger.Log.e("c[ " + state.assetId + "] No internet connection: connection not usable");
                        fragment.setDownloadStatus(mapDownloadError(status, true));
                        owner.postSegmentUpdate(vfile, fragment);
                        sendDownloadErrorEvent((long) status);
                        return 12;
                    }

                } while (doNetworkRetry && retryAllowed && !abort.get());
            } else {
                // dummy value so we mark complete
                fragment.setExpectedSize(0);
                fragment.setCurrentSize(0);
                fragment.setContentLength(0);
            }

            // Send notification
            if(status == 0) {
                fragment.markComplete();
            } else {
                fragment.setDownloadStatus(mapDownloadError(status, true));
            }
            // If the segment is in an error state and there is no local file then reset.
            if ((5 == fragment.getDownloadStatus()) && (fragment.getCurrentSize() <= 0)) {
                fragment.setFilePath(null);
            }

            owner.postSegmentUpdate(vfile, fragment);
            // Only a successful segment gets a completion task, which the dependency rules order
            // after its update.
            if(status == 0) {
                if(!owner.isSegmentComplete(fragment)) {
                    CnCLogger.Log.w("Fragment marked complete wrong size");
                }
                owner.postSegmentComplete(vfile, fragment, this);
            }

            return status;
        }

        /**
         * Handle downloads with multiple fragments and encryption keys.
         *
         * @param vfile - The segmented file to download.
         * @param networkPreference - Specifies whether WiFi is connected
         * @param latch - Counted down when the download is finished.
         */
        private void downloadSegmentedFile(IEngVSegmentedFile vfile,
                                           int networkPreference,
                                           CountDownLatch latch) throws IOException {
            int segmentCount = vfile.getTotalSegments();
            CnCLogger.Log.d("Segmented asset has segment count of:  " + segmentCount);

            // A type 8 file with few segments is downloaded segment by segment on this thread.
            if (vfile.segmentedFileType() == 8 && segmentCount < state.progressTracker.maxWorkerThreads) {
                vfile.initDownloadSegmentProvider();
                lowSegmentCount = true;
                counter.set(0);

                AtomicBoolean toAbort = new AtomicBoolean(false);
                try {
                    while (true) {
                        IEngVirtuosoFileSegment currentFragment = vfile.getNextDownloadSegment(CommonUtil.getApplicationContext());
                        if (currentFragment != null) {
                            int fstatus = 0;
                            // 516 is a throughput drop: download again
                            do {
                                if (fstatus == 516) {
                                    CnCLogger.Log.d("fragment download returned THROUGHPUT_DROP");
                                }
                                fstatus = downloadFragmentWithRetries(vfile, currentFragment, networkPreference, toAbort);
                                CnCLogger.Log.d("fragment download returned  mstatus: " + counter.get() + " fstatus: " + fstatus);
                                if (cancelled.get()) {
                                    fstatus = lastKillCode;
                                }
                            } while (fstatus == 516);

                            counter.set(fstatus);
                            if (fstatus == 0) {
                                vfile.setStatusCode(currentFragment.getLastStatusCode());
                                continue;
                            }
                            toAbort.compareAndSet(false, true);
                        }
                        retryState.count = 0;
                        break;
                    }
                } catch (Exception e) {
                    CnCLogger.Log.e("exception on fragment ", e);
                } finally {
                    CnCLogger.Log.d("worker finished with abort " + toAbort.get() + " mstatus: " + counter.get());
                    CnCLogger.Log.v("Signalling complete");
                    latch.countDown();
                }
            } else {
                new SegmentScheduler(vfile, networkPreference, latch).beginDownload();
            }
        }


        /**
         * Allow us to pass back a segmented Asset update if required
         *
         * @param segment
         */
        private void notifySegmentChanged(IEngVSegmentedFile vFile, IEngVirtuosoFileSegment segment) {
            owner.postSegmentedAssetUpdate(vFile, segment, this);
        }

        /**
         * Apply the bundle to the connection.
         *
         * @param connection
         * @param bundle
         */
        private void processConnection(HttpURLConnection connection, Bundle bundle) {
            applyBundleHeaders(connection, bundle);
        }

        /**
         * Log the headers found in a response code.
         *
         * @param set
         */
        private void logHeaders(String prefix, Set<Map.Entry<String, List<String>>> set) {
            // Bail if the debug level isn't enabled.
            if( !CnCLogger.Log.isLevel(CommonUtil.CnCLogLevel.DEBUG) ) {
                return;
            }

            // Print the values.
            StringBuilder b = new StringBuilder();
            b.append(prefix).append(":\r\n");
            for( Map.Entry<String, List<String>> entry: set ) {
                // Prefix header.
                b.append("\t").append(entry.getKey()).append(":[\r\n");

                // Header values.
                for (String v: entry.getValue()) {
                    b.append("\t\t").append(v).append("\r\n");
                }

                // Suffix for values.
                b.append("]\r\n");
            }

            // Send it out to the log.
            CnCLogger.Log.dev(b.toString());
        }

        /**
         * Fetch remote size from a connection.
         *
         * @param connection
         * @param ignoreTotal when set, the total from Content-Range is not used
         * @return Size of remote asset.
         */
        private long getRemoteSize(URLConnection connection, boolean ignoreTotal) {
            try {
                if(connection == null) {
                    return 0;
                }
                long length;
                long size;
                String size_s;
                String length_s;


                String key = "Content-Length";
                String key2 = "Content-Range";

                // Read the Content-Length header
                InstrumentationCallbacks.requestAboutToBeSent( connection );

                try {
                    if (false) {
                        throw (IOException) null;
                    }
                    length_s = connection.getHeaderField(key);
                    InstrumentationCallbacks.requestHarvestable( connection );
                }
                catch ( IOException ex) {
                    InstrumentationCallbacks.networkError( connection, ex );
                    throw ex;
                }


                // Read the Content-Range header
                InstrumentationCallbacks.requestAboutToBeSent( connection );

                try {
                    if (false) {
                        throw (IOException) null;
                    }
                    size_s = connection.getHeaderField(key2);
                    InstrumentationCallbacks.requestHarvestable( connection);
                }
                catch ( IOException ex) {
                    InstrumentationCallbacks.networkError( connection, ex);
                    throw ex;
                }

                if( !TextUtils.isEmpty(length_s)) {
                    length = Long.parseLong(length_s.trim());
                }
                else {
                    length = 0;
                }
                if ( !TextUtils.isEmpty(size_s)) {
                    // the part after '/' is the total size
                    String[] bytes = size_s.split("/");
                    if (bytes.length == 2) {
                        String total = bytes[1];
                        try
                        {
                            size = Long.parseLong(total.trim());
                        }
                        catch(NumberFormatException ex)
                        {
                            size = 0;
                        }
                    }
                    else {
                        size = 0;
                    }
                }
                else {
                    size = 0;
                }


                if (!ignoreTotal && size > 0) {
                    return size;
                }
                // Size came from the Content Length arg
                return length;
            } catch (Throwable thrown) {
                throw rethrowUnchecked(thrown);
            }
        }

        // Downloads one file segment to its internal file, resuming with a range request where possible,
        // and returns the result code.
        private int downloadFragment(IEngVirtuosoFileSegment segment, int offset, AtomicBoolean cancelled) throws Exception {
            final String TAG = "downloadFragment(HLS)";
            CnCLogger.Log.i("c[ " + state.assetId + "] " + TAG + ": [parent: " + segment.getParentUuid() + ", id: " + segment.getId() + "] url -> " + segment.getRemotePath());

            final File file = new File(segment.internalFilePath());
            FileOutputStream fos = new FileOutputStream(file, true);
            fos.getChannel().lock().release();
            fos.close();
            CnCLogger.Log.i("c[ " + state.assetId + "] " + TAG + ": [parent: " + segment.getParentUuid() + ", id: " + segment.getId() + "] path -> " + file.getAbsolutePath());

            URL url = new URL(segment.getRemotePath());
            HttpURLConnection connection = openConnection(url);

            processConnection(connection, extras);
            processConnection(connection, asset.getCustomHeaders());
            processConnection(connection, segment.getCustomHeaders());

            long currentFileSize = CommonUtil.FileHelpers.getFileSize(file);
            CnCLogger.Log.v("c[ " + state.assetId + "] [parent: " + segment.getParentUuid() + ", id: " + segment.getId() + "] current length of file: " + currentFileSize);
            if (currentFileSize > 0 ) {
                if ((double) currentFileSize == segment.getExpectedSize()) {
                    CnCLogger.Log.w("c[ " + state.assetId + "] File [parent: " + segment.getParentUuid() + ", id: " + segment.getId() + "] already full downloaded: " + file.getName());
                    segment.setCurrentSize((double) currentFileSize);
                    return 0;
                }
                if (segment.isEncryptionSegment()) {
                    // Partial encrypted segments are deleted and their sizes reset.
                    boolean ok = file.delete();
                    CnCLogger.Log.w("[parent: " + segment.getParentUuid() + ", id: " + segment.getId() + "] partial encrypted file was deleted: " + ok);
                    segment.setCurrentSize(0.0);
                    segment.setContentLength(-1.0);
                    segment.setExpectedSize(-1.0);
                    currentFileSize = 0;
                } else {
                    // Resume from the end of the partial file.
                    segment.setCurrentSize((double) currentFileSize);
                    final String rangeRequestStr = "bytes=" + file.length() + "-";
                    CnCLogger.Log.d("c[ " + state.assetId + "] [parent: " + segment.getParentUuid() + ", id: " + segment.getId() + "] requesting range: " + rangeRequestStr);
                    setHeader(connection, "Range", rangeRequestStr);
                }
            } else {
                CnCLogger.Log.dev("c[ " + state.assetId + "] [parent: " + segment.getParentUuid() + ", id: " + segment.getId() + "] no range request");
            }

            logHeaders("Request Properties", connection.getRequestProperties().entrySet());

            if (cancelled.get()) {
                return 519;
            }

            InputStream input = null;
            try {
                int responseCode;
                try {
                    final String responseLabel = "[parent: " + segment.getParentUuid() + ", id: " + segment.getId() + "] Response Properties";
                    InstrumentationCallbacks.requestAboutToBeSent(connection);
                    try {
                        connection.connect();
                        InstrumentationCallbacks.requestSent(connection);
                    } catch(IOException ioe) {
                        InstrumentationCallbacks.networkError(connection, ioe);
                        throw ioe;
                    }
                    InstrumentationCallbacks.requestAboutToBeSent(connection);
                    final Map<String, List<String>> fields = connection.getHeaderFields();
                    InstrumentationCallbacks.requestHarvestable(connection);
                    logHeaders(responseLabel, fields.entrySet());
                    InstrumentationCallbacks.requestAboutToBeSent(connection);
                    try {
                        responseCode = connection.getResponseCode();
                        InstrumentationCallbacks.requestHarvestable(connection);
                    } catch (IOException e) {
                        InstrumentationCallbacks.networkError(connection, e);
                        throw e;
                    }
                } catch (SSLProtocolException e) {
                    // An SSL protocol failure is treated as 403 Forbidden.
                    responseCode = HttpURLConnection.HTTP_FORBIDDEN;
                }

                CnCLogger.Log.i("[parent: " + segment.getParentUuid() + ", id: " + segment.getId() + "] Http response for download: " + responseCode);
                segment.setStatusCode(responseCode);
                int ret;
                if (responseCode >= 500) {
                    CnCLogger.Log.w("c[ " + state.assetId + "] [parent: " + segment.getParentUuid() + ", id: " + segment.getId() + "] HTTP Server error: " + Integer.toString(responseCode));
                    ret = 6;
                } else if (responseCode < 200 || responseCode >= 300) {
                    CnCLogger.Log.w("c[ " + state.assetId + "] [parent: " + segment.getParentUuid() + ", id: " + segment.getId() + "] HTTP other error: " + responseCode);
                    ret = 6;
                    if (responseCode == 416) {
                        boolean fileCommitted = false;
                        if (file.exists()) {
                            // Check whether the length reported by the server matches the file already on disk.
                            long contentLength = (long)segment.getExpectedSize();
                            long originalContentLength = (long) segment.getContentLength();
                            long reportedFileSize = getRemoteSize(connection, false);
                            CnCLogger.Log.d("c[ " + state.assetId + "] [parent: " + segment.getParentUuid() + ", id: " + segment.getId() + "] On error 416  current length of file: " + CommonUtil.FileHelpers.getFileSize(file) + " file report: " + file.length());
                            CnCLogger.Log.w("[parent: " + segment.getParentUuid() + ", id: " + segment.getId() + "] On error 416 reported[" + reportedFileSize + "] expected[" + contentLength + "] content[" + originalContentLength + "]");
                            if ( reportedFileSize == 0 ) {
                                CnCLogger.Log.w("[parent: " + segment.getParentUuid() + ", id: " + segment.getId() + "] On error 416 no length reported from server trying head");
                                // A fresh connection is used so the earlier Range header is not sent with the HEAD request.
                                HttpURLConnection connectionHead = null;
                                try {
                                    connectionHead = openConnection(new URL(segment.getRemotePath()));
                                    connectionHead.setRequestMethod("HEAD");
                                    processConnection(connectionHead, extras);
                                    processConnection(connectionHead, asset.getCustomHeaders());
                                    processConnection(connectionHead, segment.getCustomHeaders());
                                    logHeaders("HEAD Request Properties", connectionHead.getRequestProperties().entrySet());
                                    InstrumentationCallbacks.requestAboutToBeSent(connectionHead);
                                    try {
                                        connectionHead.connect();
                                        InstrumentationCallbacks.requestSent(connectionHead);
                                    } catch (IOException e) {
                                        InstrumentationCallbacks.networkError(connectionHead, e);
                                        throw e;
                                    }
                                    String responseHeadLabel = "[parent: " + segment.getParentUuid() + ", id: " + segment.getId() + "] HEAD Response Properties";
                                    InstrumentationCallbacks.requestAboutToBeSent(connectionHead);
                                    final Map<String, List<String>> fields2 = connectionHead.getHeaderFields();
                                    InstrumentationCallbacks.requestHarvestable(connectionHead);
                                    logHeaders(responseHeadLabel, fields2.entrySet());
                                    reportedFileSize = getRemoteSize(connectionHead, true);
                                    CnCLogger.Log.w("[parent: " + segment.getParentUuid() + ", id: " + segment.getId() + "] On error 416 head reported[" + reportedFileSize + "]");
                                }catch(Exception e){
                                    // A failed HEAD request leaves the reported size as it was.
                                }finally{
                                    if (connectionHead != null) {
                                        connectionHead.disconnect();
                                    }
                                }
                            }
                            if (reportedFileSize > 0) {
                                if ( currentFileSize == reportedFileSize ) {
                                    if ( contentLength < 0 ) {
                                        // deemed to have completed the file.
                                        CnCLogger.Log.w("[parent: " + segment.getParentUuid() + ", id: " + segment.getId() + "] 416 expected not set updating to " + reportedFileSize);
                                        segment.setExpectedSize(reportedFileSize);
                                        segment.setCurrentSize(reportedFileSize);
                                        segment.setContentLength(reportedFileSize);
                                        fileCommitted = true;
                                    } else {
                                        CnCLogger.Log.w("[parent: " + segment.getParentUuid() + ", id: " + segment.getId() + "] 416 expected already set " + contentLength);
                                    }
                                }
                            }else {
                                CnCLogger.Log.w("[parent: " + segment.getParentUuid() + ", id: " + segment.getId() + "] On error 416 no length reported from server");
                            }

                            // Delete the file and reset the sizes so the segment is downloaded from scratch.
                            if (!fileCommitted) {
                                boolean ok = file.delete();
                                CnCLogger.Log.w("[parent: " + segment.getParentUuid() + ", id: " + segment.getId() + "] On error 416 file deletion was " + ok);
                                segment.setCurrentSize(0.0);
                                segment.setExpectedSize(-1.0);
                                segment.setContentLength(-1.0);
                            }

                        }
                        ret = (fileCommitted) ? 0 : 513;
                    }
                } else {

                    InstrumentationCallbacks.requestAboutToBeSent(connection);
                    String mimeType = connection.getContentType();
                    InstrumentationCallbacks.requestHarvestable(connection);

                    // Accept encryption segments, media content and, for segment types 4 and 5, text content;
                    // anything else is reported as a MIME mismatch.
                    if (segment.isEncryptionSegment() || isMediaContentType(mimeType) || ((segment.getType() == 4 || segment.getType() == 5) && MimeTypes.isText(mimeType))) {
                        segment.setMimeType(mimeType);

                        CnCLogger.Log.v("c[ " + state.assetId + "] [parent: " + segment.getParentUuid() + ", id: " + segment.getId() + "] Getting size for testing or setting  current length of file: " + CommonUtil.FileHelpers.getFileSize(file) + " file report: " + file.length());
                        if (segment.isEncryptionSegment()) {
                            segment.setExpectedSize(-1.0);
                        }

                        double remoteSize = getRemoteSize(connection, false);
                        final double segmentExpectedSize = segment.getExpectedSize();

                        if (segmentExpectedSize > -1.0) {
                            if (currentFileSize > 0) {
                                if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
                                    // The range response size plus the partial file must add up to the reported size.
                                    double rangeRequestSize = getRemoteSize(connection, true);
                                    double dbRemoteSize = rangeRequestSize + (double) currentFileSize;
                                    remoteSize = CommonUtil.DoubleCompare.equals(dbRemoteSize, remoteSize) ? remoteSize : -1.0;
                                } else {
                                    CnCLogger.Log.d("Range request not supported, deleting partial file");
                                    if (file.exists()) {
                                        if (!file.delete()) {
                                            CnCLogger.Log.w("Could not delete file when range request returned " + responseCode);
                                        } else {
                                            segment.setCurrentSize(0.0);
                                            currentFileSize = 0L;
                                        }
                                    } else {
                                        segment.setCurrentSize(0.0);
                                        currentFileSize = 0L;
                                    }
                                }
                            }
                            if (remoteSize != segmentExpectedSize) {
                                if (file.exists()) {
                                    CnCLogger.Log.d("downloadFragment: Resetting download and deleting fragment on reported size mismatch with expected");
                                    if (!file.delete())
                                        CnCLogger.Log.w("Could not delete file when reported size fails to match previously expected");
                                }
                                // Reset and report - full download will start on next run
                                segment.setCurrentSize(0.0);
                                CnCLogger.Log.w("[parent: " + segment.getParentUuid() + ", id: " + segment.getId() + "] On error BLOCKED_ERROR_SIZE reported: " + (long) remoteSize + " , expected: " + (long) segmentExpectedSize);
                                return 10;
                            }
                        } else {
                            // Segment has no expected size yet: take it from the server and store it.
                            segment.setExpectedSize(remoteSize);
                            owner.postSegmentUpdate((IEngVSegmentedFile) asset, segment);
                        }
                        if (CommonUtil.DoubleCompare.lessThan(segment.getContentLength(), 0.0) || CommonUtil.DoubleCompare.equals(segment.getContentLength(), 0.0)) {
                            segment.setContentLength(remoteSize);
                            CnCLogger.Log.i("[parent: " + segment.getParentUuid() + ", id: " + segment.getId() + "] Setting content length: contentLength = " + segment.getContentLength());
                            owner.postSegmentUpdate((IEngVSegmentedFile) asset, segment);
                        }
                        input = new BufferedInputStream(InstrumentationCallbacks.getInputStream(connection), DownloadSpec.Instance().getBufferSize());

                        ret = downloadToFile(input, segment, file, segment.getExpectedSize(), offset, true, cancelled);
                        CnCLogger.Log.i("c[ " + state.assetId + "] [parent: " + segment.getParentUuid() + ", id: " + segment.getId() + "] DownloadFragment: finished url -> " + segment.getRemotePath() + ", Expected size -> " + segment.getExpectedSize() + ", Size -> " + file.length());
                        retryState.bytesRead = file.length() - currentFileSize;
                    } else {
                        CnCLogger.Log.d("[parent: " + segment.getParentUuid() + ", id: " + segment.getId() + "] Returning MIME-MISMATCH for fragment of type " + FileSegment.FileSegmentTypes.SegmentTypeToString(segment.getType()) + " with " + mimeType);
                        ret = 9;
                    }
                }
                return ret;
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        CnCLogger.Log.d("Ignored ioexception on close.");
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }


        private boolean isMediaContentType( String mt )
        {
            if (TextUtils.isEmpty(mt)) {
                return false;
            }

            return mt.toLowerCase(Locale.getDefault()).contains("video/mp2t") ||
                mt.toLowerCase(Locale.getDefault()).contains("video/mp2ts") ||
                mt.toLowerCase(Locale.getDefault()).contains("audio/") ||
                mt.toLowerCase(Locale.getDefault()).contains("video/") ||
                mt.toLowerCase(Locale.getDefault()).contains("text/vtt") ||
                mt.toLowerCase(Locale.getDefault()).contains("application/binary") ||
                mt.toLowerCase(Locale.getDefault()).contains("application/ttml+xml") ||
                "binary/octet-stream".equalsIgnoreCase( mt ) ||
                "application/octet-stream".equalsIgnoreCase(mt);
        }

        /**
         * Downloads one file, resuming from any data already on disk, and returns the resulting status code.
         */
        private int download(IEngVFile f, int attempt, AtomicBoolean cancelled) throws Exception
        {
            File tempFile = null;
            long expectedLength = 0;
            HttpURLConnection conn = null;
            InputStream in = null;
            CnCLogger.Log.i("c[ " + state.assetId + "] DownloadItem: url -> " + f.getAssetURL() + " uuid -> " + f.getUuid());
            try
            {
                tempFile = new File(f.internalFilePath());
                int response;
                conn = openConnection( new URL( fixUrl( f.getAssetURL() ) ) );
                processConnection(conn, extras);

                //  Bundle custom headers
                processConnection(conn, f.getCustomHeaders());
                expectedLength = CommonUtil.FileHelpers.getFileSize(tempFile);
                //  If the file has some data, check it matches the expected file size and then carry on
                if (expectedLength > 0)
                {
                    if((double)expectedLength == asset.getExpectedSize())
                    {
                        CnCLogger.Log.i("c[ " + state.assetId + "] File already full downloaded: " + tempFile.getName());
                        response = 0;
                        return response;
                    }

                    asset.setCurrentSize(expectedLength);
                    setHeader(conn, "Range", "bytes=" +tempFile.length()+"-");
                }
                if( CnCLogger.Log.isLevel( CommonUtil.CnCLogLevel.DEBUG ) )
                {
                    logHeaders( "Request Properties", conn.getRequestProperties().entrySet() );
                }

                try
                {
                    InstrumentationCallbacks.requestAboutToBeSent(conn);
                    try
                    {
                        conn.connect();
                        InstrumentationCallbacks.requestSent(conn);
                    }
                    catch (IOException e)
                    {
                        InstrumentationCallbacks.networkError(conn, e);
                        throw e;
                    }

                    String title = "[file: "+f.getId()+"] Response Properties";
                    InstrumentationCallbacks.requestAboutToBeSent(conn);
                    Map<String, List<String>> headerFields = conn.getHeaderFields();
                    InstrumentationCallbacks.requestHarvestable(conn);
                    logHeaders( title, headerFields.entrySet() );

                    InstrumentationCallbacks.requestAboutToBeSent(conn);
                    try
                    {
                        response = conn.getResponseCode();
                        InstrumentationCallbacks.requestHarvestable(conn);
                    }
                    catch (IOException e)
                    {
                        InstrumentationCallbacks.networkError(conn, e);
                        throw e;
                    }
                }
                catch (SSLProtocolException e)
                {
                    response = 403;
                }

                CnCLogger.Log.i("Http response for download: "+response);
                f.setStatusCode(response);
                //  Consider a 5xx range to be a error due to server problem.
                if (response >= 500)
                {
                    CnCLogger.Log.w("c[ " + state.assetId + "] HTTP Server error: " + Integer.toString(response));
                    return 6;
                }
                else if(response < 200 || response >= 300)
                {
                    CnCLogger.Log.w("c[ " + state.assetId + "] HTTP other error: " + response);
                    //  if the server return code is 416, we need to clear the file and set the fields to 0/invalid
                    if(response == 416)
                    {
                        if (tempFile.exists())
                        {
                            if(tempFile.delete())
                            {
                                f.setCurrentSize(0.0);
                                f.setExpectedSize(-1);
                                f.setContentLength(-1);
                            }
                            else
                                CnCLogger.Log.w("Could not delete file on 416");
                        }
                        else
                        {
                            f.setCurrentSize(0.0);
                            f.setExpectedSize(-1);
                            f.setContentLength(-1);
                        }
                        return 513;
                    }
                    return 6;
                }

                //  If an expected mime type is set, ensure the downloaded type matches.
                InstrumentationCallbacks.requestAboutToBeSent(conn);
                String mimeType = conn.getContentType();
                InstrumentationCallbacks.requestHarvestable(conn);
                this.contentType = mimeType;

                String expectedMime = f.getExpectedMimeType();
                if(!TextUtils.isEmpty(expectedMime))
                {
                    if(!expectedMime.equalsIgnoreCase(contentType))
                    {
                        return 9;
                    }

                }

                //If the name had no valid extension attempt to get one
                int lastDot = f.internalFilePath().lastIndexOf(".");
                int ix = f.internalFilePath().length() - lastDot;
                if (ix > 5 || ix < 2)
                {
                    String fileName = extractFileName(conn);
                    if (!TextUtils.isEmpty(fileName))
                    {
                        int i = fileName.lastIndexOf(".");
                        String end = null;
                        if (i >= 0)
                            end = fileName.substring(i);
                        if (!TextUtils.isEmpty(end))
                        {
                            f.setFilePath(f.internalFilePath() + end);
                            File tFile = new File(f.internalFilePath());
                            if (tempFile.length() > 0)
                            {
                                tempFile.renameTo(tFile);
                            }
                            else
                            {
                                tempFile = tFile;
                            }
                        }
                    }
                }

                double expectedRemaining = getRemoteSize(conn, false);

                boolean mediaChanged = false;

                if (CommonUtil.DoubleCompare.lessThan(f.getContentLength(), 0.0))
                {
                    f.setContentLength(expectedRemaining);
                    state.assets.getDownloadQueue().updateFromDownloader(f, true);
                }
                else if (!CommonUtil.DoubleCompare.equals(f.getContentLength(), expectedRemaining))
                {
                    CnCLogger.Log.d("downloadItem: Resetting download and deleting file on reported size change");
                    mediaChanged = true;
                }

                if ((!mediaChanged) && (asset.getExpectedSize() > -1))
                {
                    if( expectedLength > 0 )
                    {
                        if( response == 206 )
                        {
                            //  Check if the header info is the same as our stored information and we can recover left over file data
                            double remaining = getRemoteSize(conn, true);
                            double actualSize = remaining + (double)expectedLength;

                            if(!CommonUtil.DoubleCompare.equals(actualSize, expectedRemaining))
                            {
                                CnCLogger.Log.d("downloadItem: Resetting download and deleting file on remaining length not matching expected size in range headers");
                                mediaChanged = true;
                            }
                        }
                        else
                        {
                            CnCLogger.Log.d("downloadItem: Resetting download and deleting file on range request not returning range response");
                            mediaChanged = true;
                        }
                    }
                    if(!CommonUtil.DoubleCompare.equals(asset.getExpectedSize(), expectedRemaining))
                    {
                        CnCLogger.Log.d("downloadItem: Resetting download and deleting file on stored expected size not matching reported size");
                        mediaChanged = true;
                    }

                }
                else if (!mediaChanged)
                    asset.setExpectedSize(expectedRemaining);

                if(mediaChanged)
                {
                    if(tempFile.exists())
                    {
                        CnCLogger.Log.i("deleted file: " + tempFile.getName());
                        // Delete files no longer valid.
                        tempFile.delete();
                    }
                    f.setCurrentSize(0.0);
                    return 10;
                }

                in = new BufferedInputStream(InstrumentationCallbacks.getInputStream(conn), DownloadSpec.Instance().getBufferSize());
                response = writeStream(in, f, tempFile, asset.getExpectedSize(), attempt, cancelled);
                double expSize = asset.getExpectedSize();
                CnCLogger.Log.i("c[ " + state.assetId + "] DownloadItem: finished url -> " + asset.getAssetURL() + ", Expected size -> "+expSize+", Size -> " + tempFile.length() + ", Status -> " + response);
                return response;
            }

            finally
            {
                retryState.bytesRead = tempFile.length() - expectedLength;
                retryState.active = false;
                if (in != null)
                {
                    try
                    {
                        in.close();
                    }
                    catch (IOException e)
                    {
                        CnCLogger.Log.d("Ignored ioexception on close.");
                    }
                }
                if (conn != null)
                    conn.disconnect();
            }
        }


        private int writeStream(InputStream in, Object obj, File outputFile, double fileSize, int region, AtomicBoolean cancelled) throws Exception
        {
            return downloadToFile(in, obj, outputFile, fileSize, region, false, cancelled);
        }

        @SuppressLint("NewApi")
        private int downloadToFile(final InputStream istream, final Object file, final File ostream, double percentSize, int connectionType, boolean isSeg, AtomicBoolean abortFlag) throws Exception
        {
            FileOutputStream fileOutput = null;
            boolean isAsset = !isSeg;
            IEngVirtuosoFileSegment segmentAsset = isSeg ? (IEngVirtuosoFileSegment)file : null;
            IEngVFile asset = isAsset ? (IEngVFile)this.asset : null;
            try {
                fileOutput = new FileOutputStream(ostream, true);
            } catch (FileNotFoundException e2) {
                CnCLogger.Log.w("wait and retry - file not found: " + ostream.getName());
                try {
                    sleep(100);
                    if ((cancelled.get() || abortFlag.get())){
                        return 519;
                    }
                    fileOutput = new FileOutputStream(ostream, true);

                } catch (Exception e3) {
                    CnCLogger.Log.e("file not found: " + ostream.getName() + " " + e3.getMessage());
                    return 8;
                }
            }

            boolean segmentKeyCont = false;
            if (isSeg && segmentAsset.isEncryptionSegment()) {
                if (ostream.getPath().endsWith(".key")) {
                    segmentKeyCont = true;
                }
            }
            // Encryption key bytes are collected here and written encrypted once complete
            byte[] encryptionData = new byte[0];
            int encryptionCount = -1;
            long totalDataRead = ostream.length();
            double checkPercent = .01;

            if (segmentKeyCont) {
                encryptionData = new byte[(int) percentSize];
                encryptionCount = 0;
                if( totalDataRead > 0 ) {
                    CnCLogger.Log.w("encryption key file starting with non-zero bytes file");
                    totalDataRead = 0;
                }
            }
            if (isSeg) {
                IEngVSegmentedFile seg = (IEngVSegmentedFile)this.asset;
                if( seg.segmentedFileType() != 8 || seg.getTotalSegments() >= state.progressTracker.maxWorkerThreadsDefault) {
                    checkPercent = .25;
                }
            }
            long percentDelay = (long) (checkPercent * percentSize);
            long minDelay = percentDelay * state.progressTracker.minimumUpdateIntervalPercent;
            int reportInterval = (int) (checkPercent * percentSize);
            int bytesRead = 0;
            int bytesSinceLastReport = 0;
            int bytesForMaxSpeedReport = 0;
            int bytesForStopCheck = 0;
            long bpeak = -1;
            // segments report progress in steps of at least 128 KiB
            if( isSeg ) {
                if( minDelay < 131072 ) {
                    if( percentSize < 131072 ) minDelay = (long)percentSize;
                    else minDelay = 131072;
                }
                reportInterval = 131072;
            }
            int checkStopInterval = (percentSize < 196608) ? (int)(0.5 * percentSize): 196608;
            if( connectionType == 0 && reportInterval > 131072 ) reportInterval = 131072;
            if (isAsset) {
                this.asset.setCurrentSize((double) totalDataRead);
            } else {
                segmentAsset.setCurrentSize((double) totalDataRead);
            }
            boolean endOfStream;
            endOfStream = false;
            try {
                while (!endOfStream && !abortFlag.get()) {
                    if (cancelled.get()){
                        stop.reset();
                        return lastKillCode;
                    }
                    int bufferSize = segmentKeyCont ? 4096: DownloadSpec.Instance().getBufferSize();
                    int readSize = (int)Math.min((double)bufferSize, Math.max(0, percentSize - totalDataRead));
                    if( readSize <= 0 ) readSize = bufferSize;
                    if (connectionType == 0) {
                        if( !pendingBundle.getBoolean("enable_download_cell", true)) {
                            return 1;
                        }
                        if (!owner.reserveCellular(readSize)){
                            int newAllowed = (int) owner.availableCellular();
                            if (newAllowed > 0 && !segmentKeyCont) {
                                if (owner.reserveCellular(newAllowed)) {
                                    if (newAllowed < readSize) readSize = newAllowed;
                                } else {
                                    newAllowed = 0;
                                }
                            } else {
                                newAllowed = 0;
                            }
                            if (newAllowed <= 0) {
                                String tagStr = "c[ " + this.state.assetId + "] ";
                                String msg = tagStr + String.format(Locale.US,
                                        "Aborting blocked cell  Allowed Cell: %1$,.2f Current Usage: %2$,.2f", state.allowedCellQuota, (state.currentCell)) + " next expected:" + readSize;
                                CnCLogger.Log.i(msg);
                                return 1;
                            }
                        }
                    } else if (connectionType == 1) {
                        if( !pendingBundle.getBoolean("enable_download_wifi", true)) {
                            return attemptDownload(7);
                        }
                    }
                    if (!owner.storageOkay(readSize)){
                        owner.releaseStorage(readSize);
                        CnCLogger.Log.d("Storage reported not okay - {\"storage_data\":{\"allowed_storage\" : " + String.format(Locale.US, "%1$,.2f", state.allowedStorage) + ", \"allowed_cell\" : " +String.format(Locale.US, "%1$,.2f", state.allowedCellQuota) + ", \"current_storage\" : " +String.format(Locale.US, "%1$,.2f", state.currentStorage) + ", \"current_cell\" : " +String.format(Locale.US, "%1$,.2f", state.currentCell) + "}, \"storage_increase_calc_data\" : { \"buffer_size\" : " + bufferSize + ", \"expected_size\" : " + String.format(Locale.US, "%1$,.2f", percentSize) + ", \"total_bytes\" : " + totalDataRead + ", \"next_expected_storage\" : " + readSize + " }" + " }");
                        double allowedStorage = owner.availableStorage();
                        int newAllowed = (int)allowedStorage;
                        if (newAllowed > 0 && !segmentKeyCont) {
                            if (newAllowed < readSize) {
                                owner.releaseCellular(readSize - newAllowed);
                            } else {
                                newAllowed = readSize;
                            }
                            owner.storageOkay(newAllowed);
                            readSize = newAllowed;
                        } else {
                            owner.releaseCellular(readSize);
                            if(isAsset) {
                                this.asset.setCurrentSize((double) totalDataRead);
                            } else {
                                segmentAsset.setCurrentSize((double) totalDataRead);
                            }
                            return 5;
                        }
                    }
                    if( segmentKeyCont ) readSize = bufferSize;
                    if (readSize == 0) {
                        readSize = DownloadSpec.Instance().getBufferSize();
                        owner.storageOkay(readSize);
                        owner.reserveCellular(readSize);
                    }
                    long throughput = (long) state.cellThroughput.mbs();
                    long checkSpeed = (long)((double)bpeak * 0.66);
                    if( bpeak > 0 && checkSpeed > throughput ) {
                        CnCLogger.Log.v("throughput dropped max = " + bpeak + " check = " + checkSpeed + " current = " + throughput);
                        owner.releaseStorage(readSize);
                        return 516;
                    }
                    byte[] buffer = new byte[readSize];
                    bytesRead = istream.read(buffer);
                    if (bytesRead > 0) {
                        bytesForMaxSpeedReport += bytesRead;
                        bytesSinceLastReport += bytesRead;
                        bytesForStopCheck += bytesRead;
                        // We read some data
                        totalDataRead += (long) bytesRead;

                        if (segmentKeyCont) {
                            if (encryptionCount >= 0) {
                                int floatFormat = encryptionCount + bytesRead;
                                int keySize = (int) percentSize;
                                if (floatFormat > keySize) {
                                    CnCLogger.Log.w("encryption key bytes > expected size");
                                    byte[] newBuffer = new byte[floatFormat];
                                    System.arraycopy(encryptionData, 0, newBuffer, 0, encryptionCount);
                                    encryptionData = newBuffer;
                                }
                                System.arraycopy(buffer, 0, encryptionData, encryptionCount, bytesRead);
                                encryptionCount = floatFormat;
                                if (encryptionCount >= keySize) {
                                    byte[] encryptedData = Crypto.encrypt(Crypto.loadParams(CommonUtil.getApplicationContext(), this.state.assetId), encryptionData);
                                    fileOutput.write(encryptedData);
                                    encryptionCount = -1;
                                }
                            }
                        } else {
                            fileOutput.write(buffer, 0, bytesRead);
                        }
                        int diff = readSize - bytesRead;
                        if (connectionType == 0) {
                            owner.addCellularUsage(bytesRead);
                            owner.releaseCellular(diff);
                        }
                        owner.updateStorageUsage(bytesRead);
                        if (bytesRead != readSize) {
                            owner.releaseStorage(diff);
                        }

                        state.downloadThroughput.addBytes(bytesRead);
                        state.cellThroughput.addBytes(bytesRead);
                        state.longSpeedTracker.addBytes((long) bytesRead);
                        long speed = (long)(state.cellThroughput.mbs());
                        if( speed < Long.MAX_VALUE && bpeak < speed ) bpeak = speed;
                        if (bytesSinceLastReport >= reportInterval) {
                            if( connectionType == 0) {
                                reportCellQuota(bytesSinceLastReport, false);
                            }
                            bytesSinceLastReport = 0;
                        }

                        if (bytesForMaxSpeedReport >= minDelay) {

                            if (isAsset) {
                                if (totalDataRead >= (long) percentSize) {
                                    this.asset.setCurrentSize(totalDataRead);
                                } else {
                                    updateCurrentSize((double) totalDataRead);
                                }
                            } else {
                                segmentAsset.setCurrentSize((double) totalDataRead);
                                if( !cancelled.get() )notifySegmentChanged((IEngVSegmentedFile)this.asset, segmentAsset);
                            }
                            bytesForMaxSpeedReport = 0;
                        }
                        else if (state.progressTracker.minimumUpdateInterval < Long.MAX_VALUE && System.currentTimeMillis() - lastCheckTime >= state.progressTracker.minimumUpdateInterval) {
                            if (isAsset) {
                                updateCurrentSize((double) totalDataRead);
                            } else {
                                segmentAsset.setCurrentSize((double) totalDataRead);
                                if( !cancelled.get() )notifySegmentChanged((IEngVSegmentedFile)this.asset, segmentAsset);
                            }
                        }
                        if (bytesForStopCheck >= checkStopInterval) {
                            if( stop.isSet() ) {
                                int attemps = stop.attempts;
                                int failures = stop.failures;
                                CnCLogger.Log.i("downloadItem(): Download being stopped: " + attemps + " reason: " + failures);
                                if (!isSeg) {
                                    stop.reset();
                                }
                                return mapStatus(attemps, failures);
                            }
                            bytesForStopCheck = 0;
                        }

                        if( isSeg && !lowSegmentCount ) {
                            try {
                                // This forces a switch of thread so cancels can occur.
                                Thread.sleep(1);
                            } catch (InterruptedException e) {
                                // ignored
                            }
                        }

                    } else {
                        owner.releaseStorage(readSize);
                        owner.releaseCellular(readSize);
                        if (bytesRead < 0) {
                            CnCLogger.Log.i("c[ " + this.state.assetId + "] reached EOF");
                            // End of file reached
                            endOfStream = true;
                        } else {
                            CnCLogger.Log.e("File corrupt: End of stream not found");
                            return 8;
                        }
                    }
                }
            } catch (IOException e1) {
                try {
                    ExternalStorageInfo storageInfo = ExternalStorageInfo.getInstance();
                    storageInfo.update();
                    double dfree = storageInfo.getBytesFree();
                    if (dfree < 8192) {
                        return 5;
                    }
                } catch (Exception e2) {
                    // ignored, the original error is rethrown
                }
                throw e1;
            } finally {
                if (bytesSinceLastReport > 0 && connectionType == 0) {
                    reportCellQuota(bytesSinceLastReport, false);
                }
                try {
                    CnCLogger.Log.v("c[ " + this.state.assetId + "] DownloadThread: closing istream");
                    if (istream != null) {
                        istream.close();
                    }
                } catch (SocketException ex) {
                    // ignored
                } catch (IOException e4) {
                    CnCLogger.Log.e("c[ " + this.state.assetId + "] Caught IOException while closing istream: ", e4);
                }
                try {
                    CnCLogger.Log.v("c[ " + this.state.assetId + "] downloadFile(): closing ostream");
                    fileOutput.close();
                } catch (IOException e5) {
                    CnCLogger.Log.e("c[ " + this.state.assetId + "] Caught IOException while closing ostream: ", e5);
                }
            }
            int result = 0;
            totalDataRead = ostream.length();
            if (isAsset) {
                asset.setCurrentSize((double) totalDataRead);
                if (!abortFlag.get() && asset.getContentLength() <= 0) {
                    asset.setExpectedSize((double) totalDataRead);
                    asset.setContentLength((double) totalDataRead);
                }
                if (!abortFlag.get() && CommonUtil.DoubleCompare.equals(asset.getExpectedSize(), asset.getCurrentSize())) {
                    asset.setPending(false);
                }
            } else {
                segmentAsset.setCurrentSize((double) totalDataRead);
                if (segmentKeyCont || !abortFlag.get() && segmentAsset.getContentLength() <= 0) {
                    segmentAsset.setExpectedSize((double) totalDataRead);
                    segmentAsset.setContentLength((double) totalDataRead);
                }
            }
            if( abortFlag.get()) result = 519;
            return result;
        }

		private synchronized void reportCellQuota(final int cellUsage, boolean force) {
			// Add the cell data so far to the counter.
			state.segmentCount += cellUsage;

			// report at most every 30 seconds unless forced
			if (TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - state.lastUpdateTime) > 30L || force) {

				// reset the timer before making the notification.
				state.lastUpdateTime = System.nanoTime();
				final int cu = state.segmentCount;
				// clear the download count
				state.segmentCount = 0;

				final DownloaderInterfaces.DownloaderObserver ob = state.observer;
				if (ob == null) {
					CnCLogger.Log.w("Cannot send a quota update, observer removed!");
					return;
				}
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
			if (asset.getType() == 1) {
				asset.setCurrentSize(sz);
				owner.postAssetUpdate(asset, this);
			}
		}

		private void markDownloading() {
			asset.setDownloadStatus(1);
			lastCheckTime = System.currentTimeMillis();
			owner.sendDownloadUpdate(37, asset);
		}

		/** Throws a checked throwable unchanged, without declaring it. */
		private static RuntimeException rethrowUnchecked(Throwable thrown) {
			DownloadThread.<RuntimeException>sneakyThrow(thrown);
			return new IllegalStateException(thrown);
		}

		@SuppressWarnings("unchecked")
		private static <T extends Throwable> void sneakyThrow(Throwable thrown) throws T {
			throw (T) thrown;
		}

		/** A paused download goes back to waiting in the queue. */
		private void haltDownload() {
			asset.setPending(true);
			updateStatus(1);
		}

		private void updateStatus(int status) {
			asset.setDownloadStatus(status);
			notifyUpdate();
		}

		private void notifyUpdate() {
			lastCheckTime = System.currentTimeMillis();
			owner.sendDownloadUpdate(2, asset);
		}

		private String extractFileName(URLConnection conn) {
			String newFN = null;
			InstrumentationCallbacks.requestAboutToBeSent(conn);
			String contentDisp = conn.getHeaderField("Content-Disposition");
			InstrumentationCallbacks.requestHarvestable(conn);
			if (!TextUtils.isEmpty(contentDisp)) {
				int index = contentDisp.indexOf("filename=");
				if (index > 0 && (index = index + 10) < contentDisp.length()) {
					newFN = contentDisp.substring(index);
					newFN = newFN.trim();
					int quote = newFN.indexOf('\"');
					if (quote >= 0) {
						newFN = newFN.substring(0, quote);
					}
				}
			}
			return newFN;
		}

		private String fixUrl(String url) {
			// test to see if it's valid
			try {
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
						builder.appendQueryParameter(k, Uri.decode(v));
					}
					url = builder.toString();
					CnCLogger.Log.w("Fixed URL: " + url);
				} catch (Exception ce) {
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
				String key = pair[0];
				keys.add(key);
			}
			return keys;
		}

		// Maps a completion marker and its detail code to a download status.
		private int mapStatus(int marker, int status) {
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
			private final AtomicBoolean submissionComplete = new AtomicBoolean(false);

			// Lock held while waiting for a free slot
			private final ReentrantLock submitLock = new ReentrantLock();
			// Signalled when a worker finishes
			private final Condition slotAvailable = submitLock.newCondition();

			public SegmentScheduler(IEngVSegmentedFile segmentedFile, int priority, CountDownLatch e) {
				this.segmentedFile = segmentedFile;
				this.segmentedFile.resetSegmentErrorCount();
				this.priority = priority;
				this.segmentedFile.initDownloadSegmentProvider();
				lowSegmentCount = segmentedFile.getTotalSegments() < state.progressTracker.maxWorkerThreads;
				this.completionLatch = e;
			}

			public void runDownloads() {

				CnCLogger.Log.dev(" STARTING DOWNLOAD for total segs " + segmentedFile.getTotalSegments());
				IEngVirtuosoFileSegment fl;

				while ((fl = nextSegment()) != null) {
					if (aborted.get()) {
						break;
					}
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

				// Workers count the latch down only once submission is complete. If every
				// submitted segment has already finished, no worker will do it, so this loop does
				// it here.
				submissionComplete.set(true);
				if (preparedCount.get() <= 0) {
					completionLatch.countDown();
				}

			}

			public void submitSegment(IEngVirtuosoFileSegment fl, final String name) {
				submitLock.lock();
				boolean prepared = false;
				try {
					while (preparedCount.get() >= DownloadSpec.Instance().getMaxPreparedThreads()) {
						CnCLogger.Log.dev(name + " waiting max created = " + preparedCount.get());
						slotAvailable.await();
					}

					CnCLogger.Log.dev(name + " creating = " + segmentCounter.get());
					preparedCount.incrementAndGet();
					prepared = true;
					SegmentDownloadRunnable r = new SegmentDownloadRunnable(completionLatch, fl, segmentedFile, segmentCounter.get(),
							new INamedRunnable.AssetDescriptor(fl.getId(), segmentedFile.getId()), aborted, cancelled, counter, slotAvailable, preparedCount);
					owner.lock.lock();
					owner.pendingTasks.add(new Dependency(fl.getId(), 15));
					owner.lock.unlock();
					owner.downloadExecutor.submit(r);

				} catch (Exception e) {
					// A task that never runs gives back its prepared slot and pending entry.
					if (prepared) {
						preparedCount.decrementAndGet();
						owner.lock.lock();
						owner.pendingTasks.remove(new Dependency(fl.getId(), 15));
						owner.lock.unlock();
					}
				} finally {
					submitLock.unlock();
				}
			}

			public void beginDownload() {

				memoryMonitor.updateTotals(state.context);
				CnCLogger.Log.i("Download begin memory: " + memoryMonitor.toString());
				counter.set(0);
				cpuInfo.clearPeakData();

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
				return DownloadThread.this.downloadFragmentWithRetries(segmentedFile, segment, priority, abort);
			}

			private boolean isRetryableError(int errcode) {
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

							if (overrideFlag.get()) {
								fstatus = lastKillCode;
							}

							if (!abortFlag.get()) {
								CnCLogger.Log.dev(runnableName + " Updating Download runnable status : " + fstatus);
								if (fstatus != 0) {
									int oldcount = file.getSegmentErrorCount();
									final boolean tryRecovery = isRetryableError(fstatus);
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

						// The latch is counted down only when no worker is running, no prepared
						// task is waiting and every segment has been submitted, so the last worker
						// out signals completion.
						if (workers <= 0) {
							int qs = queueSize.get();
							CnCLogger.Log.dev("ACTIVE WORKERS COMPLETE, queue size: " + qs);
							if (qs <= 0 && submissionComplete.get()) {
								CnCLogger.Log.dev("Signalling complete from " + runnableName);
								completion.countDown();
							}
						}
					}
				}

				public SegmentDownloadRunnable getSelf() {
					return this;
				}
			}
		}

		static class HostVerifier implements HostnameVerifier {
			private HostVerifier() {}

			@Override
			public boolean verify(String hostname, SSLSession session) {
				return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
			}
		}
}
	
	int checkPermissions() {
		CnCLogger.Log.v("CHECKING PERMISSIONS");
		if (engineStatus.status() == 6) {
			return 6;
		}

        Common.LicenseError error = new CommonUtil.LicenseVerifier(backplaneSettings, registry).verify().getLicenseState();
        if(error.getError() != 0  && !backplaneSettings.getBackplaneFeatureDisabled()){
            CnCLogger.Log.d("Licence check "+ error);
            return 6;
        }

		if (engineStatus.status() == 2 || paused) {
			return 5;
		}

		// Update download state details
		if (expiryTime <= System.currentTimeMillis()/1000)
			downloadProvider.SetExpired();
		
		// Check our network info object is up to date
		NetworkInfo currentNetwork = ((ConnectivityManager)downloadState.context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (currentNetwork != null && (activeNetwork == null || activeNetwork.getType()!=currentNetwork.getType() || activeNetwork.isConnected()!= currentNetwork.isConnected())) {
			CnCLogger.Log.d("Resetting network info from permissions check");
			onConnectivityChange(currentNetwork, !currentNetwork.isAvailable());
		} else if (currentNetwork == null && activeNetwork != null) {
			CnCLogger.Log.d("Resetting network info to NULL from permissions check");
			onConnectivityChange(null, true);
		}
		
		// Check Wifi or 3G/4G
		boolean cell = activeNetwork != null && activeNetwork.getType()==ConnectivityManager.TYPE_MOBILE;
		boolean wifi = !cell;
		if (cell) 
			CnCLogger.Log.d("CHECKING PERMISSIONS WITH A CELL CONNECTION.");
		if (cell) {
			if (!reserveCellular(1) || !pendingBundle.getBoolean("enable_download_cell", true) ) {
				releaseCellular(1);
				CnCLogger.Log.i("c[ " + downloadState.assetId + "] Blocking download because of cellular considerations");
                CnCLogger.Log.i("c[ " + downloadState.assetId + String.format(Locale.US,"] Allowed Cell: %1$,.2f Current Usage: %2$,.2f", downloadState.allowedCellQuota, downloadState.currentCell));
				return 1;
			}
		} else if (!pendingBundle.getBoolean("enable_download_wifi",  true))
			return 7;		
		
		// Check networks
		boolean network = (activeNetwork != null && (activeNetwork == null || activeNetwork.isAvailable()));
		if (!network) {
			CnCLogger.Log.i("c[ " + downloadState.assetId + "] Blocking download because of no network");
			return 7;
		}
		
		boolean storage = storageOkay(1);
		if(!storage) {
			CnCLogger.Log.i("c[ " + downloadState.assetId + "] Blocking download because storage not available");
		}
		else {
            // release the byte reserved by the storage check
            releaseStorage(1);
        }
		if (!storage)
			return 4;
		
		boolean downloadsAllowed = downloadsOkay();
		if(!downloadsAllowed) {
			CnCLogger.Log.i("c[ " + downloadState.assetId + "] Blocking download because download limit reached");
			return 8;
		}
		// Check battery settings
		int requiredBattery = config.getInt("battery_threshold", -1);
		boolean battery;
		if( requiredBattery < 0) {
			CnCLogger.Log.i("c[ " + downloadState.assetId + "] Blocking download for battery because we could not get the setting from the bundle!!");
			return 2;
		}
		if( requiredBattery > 0) { // 0 disables the battery check
			boolean charging;
			int level = pendingBundle.getInt("battery_level", batteryMonitor.getLevel());
			if(level < 0) {
				CnCLogger.Log.i("c[ " + downloadState.assetId + "] battery level not known, Setting as if full");
				level = 100;
			}
			requiredBattery=Math.min(100, requiredBattery);
			charging = pendingBundle.getBoolean("battery_charging", batteryMonitor.isCharging());
			if(!charging || level<10){
				CnCLogger.Log.i("c[ " + downloadState.assetId + "] battery level (" + level +  ") setting ("+requiredBattery+") charging = " + charging);
				battery = !(requiredBattery > level);
			} else {
				battery = true;
			}
			if(!battery) {
				CnCLogger.Log.i("c[ " + downloadState.assetId + "] Blocking download because battery level (" + level +  ") < setting ("+requiredBattery+")");
				return 2;
			}
		}
			
		return 0;
	}

	/**
	 * Reserve cellular
	 * @return true if there is enough room.
	 */
	private synchronized boolean reserveCellular(int size) {
		boolean allowedCell = (downloadState.allowedCellQuota >= downloadState.currentCell + downloadState.cellRate + (double) size);
		if (allowedCell) {
			downloadState.cellRate=downloadState.cellRate+(double) size;
		}
		return allowedCell;
	}

	private synchronized double availableCellular() {
        return downloadState.allowedCellQuota-downloadState.currentCell-downloadState.cellRate;
	}
	/**
	 * Adds cellular usage and releases the matching reservation.
	 */
	private synchronized void addCellularUsage(int size) {
        downloadState.currentCell = downloadState.currentCell+ size;
        releaseCellular(size);
    }

	/**
	 * Releases reserved cellular bytes.
	 */
	private synchronized void releaseCellular(int size) {
		downloadState.cellRate=downloadState.cellRate-(double) size;
		if (downloadState.cellRate < 0)
			downloadState.cellRate = 0;
	}

	/**
	 * Counts bytes as stored and releases the matching storage reservation.
	 */
	private synchronized void updateStorageUsage(int size) {
        downloadState.currentStorage = downloadState.currentStorage+ size;
        downloadState.cellUsed = downloadState.cellUsed-(double) size;

    }

	private synchronized void releaseStorage(int size) {
		downloadState.cellUsed= downloadState.cellUsed-(double) size;
	}

	public synchronized boolean storageOkay(int segmentSize) {
		// Handle updates every 30seconds only
		long ellapsed = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - downloadState.startTime);
		boolean storageOkay = false;
		if (ellapsed > 30) {
            double prevAllowedStorage = downloadState.allowedStorage;
            CnCLogger.Log.dev("Previous allowed storage: " + Double.toString(prevAllowedStorage));
            CnCLogger.Log.dev("Previous current storage: " + Double.toString(downloadState.currentStorage));
            CnCLogger.Log.dev("Previous available storage: " + Double.toString(downloadState.allowedStorage - downloadState.currentStorage));
			downloadState.startTime = System.nanoTime();
			downloadState.allowedStorage = downloadProvider.getAllowedStorageQuota(this);
			// When the allowed storage has been reduced, reduce the counted storage by the same amount;
			// otherwise reset the counted storage.
			if (downloadState.allowedStorage < prevAllowedStorage) {
				double dec = prevAllowedStorage-downloadState.allowedStorage;
				downloadState.currentStorage=downloadState.currentStorage-dec;
				if(downloadState.currentStorage < 0){
					downloadState.currentStorage = 0;
				}
			}
			else {
                downloadState.currentStorage = 0;
            }
            CnCLogger.Log.dev("New allowed storage: " + Double.toString(downloadState.allowedStorage));
            CnCLogger.Log.dev("New current storage: " + Double.toString(downloadState.currentStorage));
            CnCLogger.Log.dev("New available storage: " + Double.toString(downloadState.allowedStorage - downloadState.currentStorage));
        }

		storageOkay = (downloadState.allowedStorage >= downloadState.currentStorage + (double) segmentSize + downloadState.cellUsed);
        downloadState.cellUsed = downloadState.cellUsed+(double) segmentSize;
		return storageOkay;
	}

    synchronized double availableStorage(){
        return downloadState.allowedStorage - downloadState.currentStorage - downloadState.cellUsed;
    }

	public boolean downloadsOkay() {
		long maxDownloads = backplaneSettings.getMaxPermittedDownloads();
		
		if (maxDownloads > 0) {
			//check the number of downloads
			Cursor downloadCursor =null;
			long numDownloads;
			try {
				downloadCursor = downloadState.assets.getDownloaded().getCursor();
				numDownloads = downloadCursor.getCount();
			}
			finally {
				if(downloadCursor!=null)
					downloadCursor.close();
			}

            CnCLogger.Log.d("c[ " + downloadState.assetId + " ] Current Downloads[" + Long.toString(numDownloads) + "] Allowed Downloads[" + Long.toString(maxDownloads) + "]");
			// return true as long as #downloads is < maxdownloads
			return numDownloads < maxDownloads;
		}

		CnCLogger.Log.d("c[ " + downloadState.assetId + " ] Current Downloads[" + Long.toString(0) + "] Allowed Downloads[unlimited]");
		return true;
	}
	private void sendPermissionRequests() {
		try {
			serviceExecutor.submit(RunnableProvider.get(6, "PermissionRequest", null, new ICNCRunnable(){
				@Override
				public void run() {
					// check for backplane permission to continue
					DownloadEndPermissionRequest asyncEndRequest = new DownloadEndPermissionRequest(downloadState.context, downloadState.assetId);		
					asyncEndRequest.executeToJson(downloadState.context, new Bundle());
					
					DownloadsRemovedRequest asyncDeleteRequest = new DownloadsRemovedRequest(downloadState.context, downloadState.assetId);			
					asyncDeleteRequest.executeToJson(downloadState.context, new Bundle());
					
					AssetsViewedRequest asyncViewedRequest = new AssetsViewedRequest(downloadState.context, downloadState.assetId);
					asyncViewedRequest.executeToJson(downloadState.context, new Bundle());

				}})).get();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	@Override
	public void onPowerConnected() {

		if (engineStatus.status() != 0 && checkPermissions() == 0 ) {
			postRetryMessage();
		} else if (engineStatus.status() == 0 && downloadThread.get() !=null) {
			downloadThread.get().requestRetry();
		}
	}


	@Override
	public void onPowerDisconnected() {
	}


	@Override
	public void onBatteryLevelChanged(int batteryLevel) {

		if (engineStatus.status() != 0 && checkPermissions() == 0) {
			postRetryMessage();
		} else if (engineStatus.status() == 0 && downloadThread.get() !=null) {
			downloadThread.get().requestRetry();
		}
	}

	@Override
	public void onConnectivityChange(NetworkInfo networkInfo, boolean isFailover) {
        CommonUtil.NetworkHelpers.dump(networkInfo);
        CommonUtil.NetworkHelpers.dump((WifiManager)CommonUtil.getApplicationContext().getSystemService(Context.WIFI_SERVICE));

		if (networkInfo != null) {
			if(networkInfo.getState() == NetworkInfo.State.CONNECTED) {
			    CnCLogger.Log.i("c[ " + downloadState.assetId + "] onConnectivityChange(): Network gained - current status " + engineStatus.status());
                if(!paused) {
                    if (engineStatus.status() != 0) {
                        postRetryMessage();
                    } else {
                        DownloadThread dl = downloadThread.get();
                        if (dl != null) {
                            try {
                                if (networkInfo != null && activeNetwork != null) {
                                    if( networkInfo.getType() != activeNetwork.getType() ) {
                                        // network type has changed, so kill the current connection and reconnect so traffic will now go over that network
                                        CnCLogger.Log.i("c[ " + downloadState.assetId + "] onConnectivityChange(): Network type change causing download restart");
                                        dl.killDownload(519, this);
                                    }
                                }
                            } catch( Exception e) {
                                CnCLogger.Log.e("Unhandled exception in downloader connectivity change");
                            }
                        } else {
                            CnCLogger.Log.e("DOWNLOAD status but no download thread");
                        }
                    }
                }
			}
		}
		
		CnCLogger.Log.d("c[ " + downloadState.assetId + "] onConnectivityChange(): current connection type is: " + (activeNetwork != null? activeNetwork.getType():"unknown"));
		//save off our most recent networkInfo
		activeNetwork = networkInfo;
		lastConnectivityChange = System.currentTimeMillis();
		
		CnCLogger.Log.d("c[ " + downloadState.assetId + "] onConnectivityChange(): new connection type is: " + (activeNetwork != null? activeNetwork.getType():"unknown"));
	}


	@Override
	public void setClientConfiguration(Bundle params, int proxyPort, int timeout) {
		this.clientConfiguration = params;
		// The thread being null designates that there is currently not an active download to update the configuration.
		if (downloadThread.get() != null) {
			try {
				downloadThread.get().setExtras(this.clientConfiguration);
			} catch (Exception e) {
				CnCLogger.Log.dev("Could not set headers on current download thread");
			} 
		}
	}

	@Override
	public void systemThresholdChange(int treshold, float cpuLoad) {
		this.systemLoadChange(cpuLoad);
	}

	@Override
	public void processThresholdChange(int treshold, float cpuLoad) {
		this.processLoadChange(cpuLoad);
	}

	@Override
	public void processLoadChange(float cpuLoad) {
		cpuInfo.getProcessInfo().update(cpuLoad);
	}

	@Override
	public void systemLoadChange(float cpuLoad) {
		cpuInfo.getSystemInfo().update(cpuLoad);
	}


	@Override
	public void notSupported() {
		//if the cpumonitor fails, assume downloads have been disabled
		enabled = false;
	}

	private String statusName(int i) {
		switch (i) {
		case 1: 
			return "IDLE";
		case 2: 
			return "PAUSED";
		case 3: 
			return "DISABLED";
		case 4: 
			return "BLOCKED";
		case 5: 
			return "ERROR";
		case 6: 
			return "AUTH_FAILURE";
		case 0:
			return "DOWNLOADING";
		default: 
			return "INVALID";
		}
	}


	/**
	 * AES encryption with a key derived from a seed and a salt
	 * that are kept in the registry.
	 */
	static class Crypto {
		protected static final char[] HEX_DIGITS = "0123456789ABCDEF"
				.toCharArray();
		
		protected static byte[] encrypt(CryptoParams p, byte[] data) throws Exception {
			return aesEncrypt(deriveKey(p.seed.toCharArray(), p.salt), data);
		}
		
		protected static CryptoParams loadParams(Context context, String packageName) {
			CryptoParams p = new CryptoParams();
			RegistryInstance registry = new RegistryInstance(context.getContentResolver(), packageName);
			p.seed = loadSeed(registry); 
			p.salt = loadSalt(registry); 
			return p;
		}
		private static byte[] loadSalt(RegistryInstance registry) {
			String salt = registry.get("simpleWidgetTextLength");
			if(TextUtils.isEmpty(salt)){
				throw new RuntimeException("Invalid Salt");
			}
			return Base64.decode(salt, Base64.NO_PADDING);
		}
		private static String loadSeed(RegistryInstance registry) {
			String seed = registry.get("simpleWidgetLineLength");
	    	if(TextUtils.isEmpty(seed)){
	    		throw new RuntimeException("Invalid Seed");
	    	}
	    	return seed;
		}

		private static byte[] deriveKey(char[] seed, byte[] salt) throws Exception {
			PBEKeySpec keySpec = new PBEKeySpec(seed, salt, 1000, salt.length * 8);
			SecretKeyFactory keyFactory = keyFactory();
			try {
				SecretKey key = keyFactory.generateSecret(keySpec);
				return key.getEncoded();
			} catch (InvalidKeySpecException e) {
				CnCLogger.Log.e("InvalidKeySpecException: " + e.getMessage());
				throw e;
			}
		}
		
		private static SecretKeyFactory keyFactory() throws Exception {
			SecretKeyFactory keyFactory = null;
			try {
				keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
				CnCLogger.Log.v("PBKDF2WithHmacSHA1");
			} catch (NoSuchAlgorithmException e) {
				try {
					keyFactory = SecretKeyFactory.getInstance("PBEWITHHMACSHA1");
					CnCLogger.Log.v("PBEWITHHMACSHA1");
				} catch (NoSuchAlgorithmException e2) {
					try {
						keyFactory = SecretKeyFactory.getInstance("PBEWITHHMACSHA");
						CnCLogger.Log.v("PBEWITHHMACSHA");
					} catch (NoSuchAlgorithmException e3) {
						CnCLogger.Log.e("Exhausted algorithm attempts");
						throw e3;
					}
				}
			}
			return keyFactory;
		}
		
		private static byte[] aesEncrypt(byte[] key, byte[] data) throws Exception {
			final SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
			final Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			return cipher.doFinal(data);
		}
		
		static class CryptoParams {
			byte[] salt;
			String seed;

			private CryptoParams() {}
		}
	}
}
