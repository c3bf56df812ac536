package com.briridor.virtuososdk.download;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.UnhandledDownloadException;
import com.briridor.virtuososdk.database.impl.provider.BackplaneSettings;
import com.briridor.virtuososdk.database.impl.provider.RegistryInstance;
import com.briridor.virtuososdk.database.impl.provider.Settings;
import com.briridor.virtuososdk.interfaces.toolkit.Assets;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCDependancyExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadFactory;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.OrderedBlockingDeque;
import com.briridor.virtuososdk.manager.PermissionManager;
import com.briridor.virtuososdk.monitor.BatteryMonitor;
import com.briridor.virtuososdk.monitor.CpuMonitor;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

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
			CnCLogger.Log.d("requestDownload- flush in progress: will wait..");
			return false;
		}
		if (!backplaneSettings.getBackplaneFeatureDisabled() && !backplaneSettings.getDownloadEnabled()) {
			CnCLogger.Log.d("requestDownload- device is not download enabled.");
			return false;
		}
		
		// While a thread reference exists, this call never starts a download. A live thread is
		// killed with code 15 and a restart is queued 10 s later. A dead one is cleared and
		// processing is re-posted.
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
		
		// In status 4, permission reason 1 is lifted only by a positive cell quota and reason 4
		// only by a positive storage quota. Any other nonzero reason stays blocked.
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
		
		if (engineStatus.status() == 6) {
			Common.LicenseError licenseState = new CommonUtil.LicenseVerifier(backplaneSettings, registry).verify().getLicenseState();
			if (licenseState.getError() != 0) {
				CnCLogger.Log.d("requestDownload- still blocked " + licenseState);
				return false;
			}
		}
		
		// A null bundle returns false without any status change.
		Bundle itemBundle = downloadProvider.getItemBundle(this);
		if (itemBundle != null) {
			if (itemBundle.containsKey("segment_download_progress_rate")) {
				this.downloadState.progressTracker.setSegmentProgressRate(itemBundle.getInt("segment_download_progress_rate"));
			}
			if (itemBundle.containsKey("virtuososdk.progressupdate.onMillisecond")) {
				this.downloadState.progressTracker.setMinimumUpdateIntervalMs(itemBundle.getLong("virtuososdk.progressupdate.onMillisecond"));
			}
			if (itemBundle.containsKey("virtuososdk.progressupdate.onPercent")) {
				this.downloadState.progressTracker.setMinimumUpdatePercent(itemBundle.getInt("virtuososdk.progressupdate.onPercent"));
			}
			
			Parcelable fileData = itemBundle.getParcelable("download_file_data");
			if (fileData != null) {
				// Per-download counters are reset before the thread is created, because the thread
				// receives this same state object.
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
				// The compare-and-set from null refuses to replace a thread installed by another
				// caller after the check above; losing that race throws instead of running two
				// downloads on the shared state.
				if (!this.downloadThread.compareAndSet(null, new DownloadThread(asset, this, this.downloadState))) {
					throw new UnhandledDownloadException("Download thread is still active");
				}
				// Status 0 is published before the thread starts, so its first updates do not
				// precede the change.
				changeStatus(0);
				expiryTime = Long.MAX_VALUE;
				expiryTime = PermissionManager.effectiveExpiry(asset.getEad(), asset.getEap(), asset.getEndWindow(),
						asset.getCompletionTime(), asset.getFirstPlayTime());
				// Priority must be set before start to apply from the first instruction.
				this.downloadThread.get().setPriority(this.downloadState.progressTracker.getThreadPriority());
				this.downloadThread.get().start();
				CnCLogger.Log.i("requestDownload-");
				return true;
			}
			
			// Keys are tested in this order. The three suffixed variants give status 4 and the
			// plain key gives 5. With no key the status is left as it is.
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
	 * Nothing is sent when the status is unchanged, unless forced; every caller shown passes
	 * false. Extras are created when null so the observer always receives a bundle.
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
			
			// The engine status is updated before the observer is notified, so a query from the
			// observer sees the new value.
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
    	// Null or empty gives 0; a non-numeric value throws NumberFormatException.
    	String s = registry.get("sdkfeatureflags");
		if (!TextUtils.isEmpty(s)) {
    		return Integer.parseInt(s);
    	}
    	return 0;
    }

    private void updateStatusFromFlags(Bundle extras) {
    	int flags = getFeatureFlags();
    	// With bit 0 set the status becomes 4. Otherwise two updates are sent: 5, then 1 with the
    	// stop notification suppressed.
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
    
    private void setStoppedQuietly() {
    	Bundle extras = new Bundle();
    	extras.putBoolean("DO_NOT_ISSUE_STOP_NOTIFICATON", true);
    	changeStatusWithExtras(1, extras);
    }
    
	private void sendDownloadUpdate(int type, Parcelable data) {
    	Bundle bundle = new Bundle();
		bundle.putInt("download_update_type", type);
		bundle.putParcelable("download_update_data", data);
        this.downloadState.observer.downloadUpdate(this, type, bundle);		
	}
	
	public void setAuthFailure() {
		changeStatus(6);
	}
	
	public void clearAuthFailure() {
		// This resets the status directly without notifying the observer, and only when it is 6.
		if (engineStatus.status() == 6)
			engineStatus.setStatus(1);
	}
    
	/**
	 * Charging and level changes are judged against earlier overrides. The first charging override
	 * always fires connect or disconnect, whatever the real battery says.
	 */
	@Override
	public void setTestSettings(Bundle settings) {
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
			// Merged before the callbacks below so powerStatusOK reads the new values.
			pendingBundle.putAll(settings);
			// This acts on any stored wifi key, including one set by an earlier call.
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
		// Later checks fall back to the battery monitor; no power callback is fired.
		pendingBundle.clear();
	}
	
	/**
	 * Handle a new battery limit setting
	 */
	@Override
	public void BatterySettingChanged() {		
		// Stored before re-evaluation so powerStatusOK sees the new threshold.
		config.putInt("battery_threshold", this.settings.getBatteryThresholdAsInt());
		onBatteryLevelChanged(-1);
	}
	
	@Override
	public void InitiliazationComplete() {
		// grab the current battery threshold setting
		config.putInt("battery_threshold", this.settings.getBatteryThresholdAsInt());
		
		setClientConfiguration(this.settings.getGlobalRequestHeaders(), this.settings.getHTTPConnectionTimeout(), this.settings.getHTTPSocketTimeout());
		
		// now set up the downloader state
		int status;
		// get downloader state
		String s = registry.get("downloader_init_state");
		// A missing or non-numeric stored state falls back to 1. Status 2 also marks the
		// downloader paused.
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
		sendProcessMessage(this);
	}
	
	/**
	 * Shutdown order matters. Handler, hook and executors stop first so no new work arrives. Waits
	 * (60 s executor, 10 s done latch, 60 s pool) run on a separate thread, and a timeout only
	 * logs before teardown continues. The observer is told on that thread, not the caller's.
	 */
	@Override
	public void cleanup(final DownloaderInterfaces.IDownloaderCleanupObserver observer) {
		
		CnCLogger.Log.d("Called cleanup on downloader");
		cancelDelayedDownload(this);
		cpuMonitor.removeObserver(this);
		((DownloadHandler)messageHandler).stop();
		hook.shutdown();
		
		final DownloadThread download = downloadThread.get();
		
		if (download != null) {
			try {
				download.setKeepOpen(true);
				// Keep-open is set before the kill with code 519.
				download.killDownload(519,this);
			}
			catch (Exception ignored) {}
		}
		
		rejectExecutor.shutdownNow();
		serviceExecutor.shutdownNow();
		downloadExecutor.shutdownNow();
		
		Thread stopThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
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
				threadPool.setHook(null);
				threadPool.shutdown();
				try {
					threadPool.awaitTermination(60, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					CnCLogger.Log.w("Exception while awaiting thread pool termination");
				}
				threadPool = null;
				hook.release();
				hook = null;
				
				downloadState.observer = null;
				cpuMonitor = null;
				// Only what=1 and what=2 messages are removed here; a queued what=3 restart is
				// not.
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
		// Removes only what=2 messages carrying this downloader; a what=3 restart stays queued.
		messageHandler.removeMessages(2, downloader);
	}
	
	/**
	 * Schedule a new download via the message handler to be run after a predetermined interval
	 */
	void scheduleDelayedDownload(DownloaderInterfaces.IDownloader downloader) {
		Message msg = new Message();
		msg.what = 2;
		msg.obj = downloader;
		// A delayed download runs 3000 ms (3 s) after scheduling.
		messageHandler.sendMessageDelayed(msg, 3000L);
	}
	
	/**
	 * Schedule a new download restart that occurs on the download handler thread
	 */
	void scheduleRestart(DownloaderImpl downloader, DownloadThread downloadThread) {
		Message msg = new Message();
		msg.what = 3;
		DownloadContext context = new DownloadContext();
		context.downloader = downloader;
		context.thread = downloadThread;
		msg.obj = context;
		// A restart runs 10000 ms (10 s) later on the message thread, carrying the downloader and
		// the thread being replaced.
		messageHandler.sendMessageDelayed(msg, 10000L);	
	}
	
	/**
	 * A negative threshold always fails and zero always passes. Charging with level at least 10
	 * passes. Otherwise the level must reach the threshold capped at 100. Threshold 150 at level
	 * 100 passes; threshold 30 at level 25 unplugged fails.
	 */
	@Override
	public boolean powerStatusOK() {
		int threshold = config.getInt("battery_threshold", -1);
		if (threshold < 0)
		{
			CnCLogger.Log.d("Negative value for battery limit");
			return false;
		}
		// Test overrides in pendingBundle win over the battery monitor until cleared.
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
	VirtuosoEngineStatus engineStatus = null;
	private Bundle config = new Bundle();
	private Bundle pendingBundle = new Bundle();
	/**
	 * Holds at most one download thread; null means no download is running.
	 */
	private final AtomicReference<DownloadThread> downloadThread = new AtomicReference<DownloadThread>(null);
	private boolean paused = false;
	int activeDownloads = 0;
	long expiryTime = 0L;
	private DownloadState downloadState;
	private DownloaderInterfaces.DownloadProvider downloadProvider;
	private RegistryInstance registry;
	private Settings settings;
	private BackplaneSettings backplaneSettings;
	private BatteryMonitor batteryMonitor;
	private CpuMonitor cpuMonitor;
	private HandlerThread messageThread = new HandlerThread("DownloaderMessages");
	private Handler messageHandler;
	CnCThreadPoolExecutor threadPool;
	ExecutorService downloadExecutor;
	OrderedBlockingDeque<DownloadProgressRunnable> downloadQueue;
	CnCReentrantLock.AwaitableCondition condition;
	DependencyHook hook;
	List<Dependency> dependencies = new ArrayList<Dependency>();
	RetryState retryState = new RetryState();
	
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
