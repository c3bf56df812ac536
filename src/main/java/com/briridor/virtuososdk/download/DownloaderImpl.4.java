package com.briridor.virtuososdk.download;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.backplane.AssetsViewedRequest;
import com.briridor.virtuososdk.backplane.DownloadEndPermissionRequest;
import com.briridor.virtuososdk.backplane.DownloadsRemovedRequest;
import com.briridor.virtuososdk.database.impl.provider.BackplaneSettings;
import com.briridor.virtuososdk.database.impl.provider.RegistryInstance;
import com.briridor.virtuososdk.database.impl.provider.Settings;
import com.briridor.virtuososdk.interfaces.toolkit.Assets;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadFactory;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.ICNCRunnable;
import com.briridor.virtuososdk.internal.interfaces.concurrent.OrderedBlockingDeque;
import com.briridor.virtuososdk.internal.interfaces.concurrent.RunnableProvider;
import com.briridor.virtuososdk.monitor.BatteryMonitor;
import com.briridor.virtuososdk.monitor.CpuMonitor;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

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

	VirtuosoEngineStatus engineStatus = null;
	private Bundle config = new Bundle();
	private Bundle pendingBundle = new Bundle();
	private final AtomicReference<DownloadThread> downloadThread = new AtomicReference<>(null);
	private boolean paused = false;

	long expiryTime = 0;
	List<Dependency> dependencies = new ArrayList<Dependency>();
	private DownloadState downloadState;
	private Bundle clientConfiguration = null;

	DownloadStop downloadStop = new DownloadStop();
	private long lastConnectivityChange = 0;
	private DownloaderInterfaces.DownloadProvider downloadProvider;
	private RegistryInstance registry;
	private Settings settings;
	private BackplaneSettings backplaneSettings;
	private NetworkInfo activeNetwork;
	private BatteryMonitor batteryMonitor;
	private boolean enabled = true;
	CpuMonitor.CpuInfo cpuInfo;
	OrderedBlockingDeque<DownloadProgressRunnable> progressQueue;
	CnCThreadPoolExecutor downloadExecutor;
	CnCReentrantLock.AwaitableCondition awaitCondition;
	ExecutorHook executorHook;


	static class DownloadThread extends Thread{
		private String contentType;
		private AtomicInteger counter = new AtomicInteger();
		private Object lock = new Object();
		private long startTime = 0;
		private AtomicBoolean cancelled = new AtomicBoolean(false);
		private boolean fileCompleting = false;
		private Integer lastKillCode = null;
		
	}
	
	/**
	 * Returns 0 when downloading may proceed, otherwise a block code: 6 auth, 5 paused, 1
	 * cellular, 7 network or Wi-Fi disabled, 4 storage, 8 download limit, 2 battery. Checks run in
	 * this order, so the first failing one decides the code.
	 */
	int checkPermissions() {
		CnCLogger.Log.v("CHECKING PERMISSIONS");
		if (engineStatus.status() == 6) {
			return 6;
		}

        // The licence is checked before the pause state, so an invalid licence reports 6 even
        // while paused. It is ignored when the backplane feature is disabled.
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
		// The network is refreshed before the cellular check because that check reads
		// activeNetwork. onConnectivityChange may also post a retry or kill the running download
		// as a side effect.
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
			// Reserves a one-byte probe against the cell quota. On a block the probe is released;
			// when the check passes it stays reserved in cellRate.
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
		
		// storageOkay adds the size to the reservation even when it fails. Only the passing branch
		// releases it here.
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
			// Values in pendingBundle take precedence over the live battery monitor readings.
			int level = pendingBundle.getInt("battery_level", batteryMonitor.getLevel());
			if(level < 0) {
				CnCLogger.Log.i("c[ " + downloadState.assetId + "] battery level not known, Setting as if full");
				level = 100;
			}
			requiredBattery=Math.min(100, requiredBattery);
			charging = pendingBundle.getBoolean("battery_charging", batteryMonitor.isCharging());
			// A device charging at 10% or more always passes. Otherwise the level must reach the
			// threshold, e.g. threshold 50 and level 40 blocks.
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
	
	static class RetryState {
		boolean active = false;
		long  bytesRead = 0;
		int count = 0;

		private RetryState() {}
	}

	/**
	 * Reserve cellular
	 * @return true if there is enough room.
	 */
	private synchronized boolean reserveCellular(int size) {
		// Passes only if quota covers used plus reserved plus the new size. Example: quota 100,
		// used 60, reserved 39, size 1 gives 100 >= 100, so it reserves and cellRate becomes 40.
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
		// Clamped at zero, so releasing more than is reserved leaves cellRate at 0 rather than
		// negative.
		downloadState.cellRate=downloadState.cellRate-(double) size;
		if (downloadState.cellRate < 0)
			downloadState.cellRate = 0;
	}

	/**
	 * Counts bytes as stored and releases the matching storage reservation.
	 */
	private synchronized void updateStorageUsage(int size) {
        // Moves the bytes from the reservation in cellUsed into the counted total, so available
        // storage is unchanged by this call.
        downloadState.currentStorage = downloadState.currentStorage+ size;
        downloadState.cellUsed = downloadState.cellUsed-(double) size;

    }

	private synchronized void releaseStorage(int size) {
		downloadState.cellUsed= downloadState.cellUsed-(double) size;
	}

	/**
	 * Refreshes the quota from the provider at most once every 30 seconds, timed with nanoTime so
	 * wall-clock changes do not affect it. The segment size is added to cellUsed whether or not
	 * the check passes. Callers either count it with updateStorageUsage or return it with
	 * releaseStorage.
	 */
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
				// Example: quota drops from 1000 to 800 with 500 counted, leaving 300 counted.
				// With 150 counted, the result clamps to 0.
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

		// Compares against counted and reserved bytes together, so concurrent reservations cannot
		// each see the same free space.
		storageOkay = (downloadState.allowedStorage >= downloadState.currentStorage + (double) segmentSize + downloadState.cellUsed);
        downloadState.cellUsed = downloadState.cellUsed+(double) segmentSize;
		return storageOkay;
	}

    synchronized double availableStorage(){
        return downloadState.allowedStorage - downloadState.currentStorage - downloadState.cellUsed;
    }

	public boolean downloadsOkay() {
		long maxDownloads = backplaneSettings.getMaxPermittedDownloads();
		
		// A limit of 0 or less means unlimited downloads.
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
			// get() blocks the caller until all three requests finish on the single service
			// thread, one after another. Any failure is only printed and not propagated.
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

		// When nothing is downloading, a passing permission check posts a retry. While status is
		// 0, the active thread is asked to retry instead.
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
                                // activeNetwork still holds the previous network here, because it
                                // is overwritten only after this block. That is what lets a type
                                // change be detected.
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
		// The bundle is kept so a later download can use it, and it is also pushed to any thread
		// already running.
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
		// Status 0 means a download is in progress, which is why the event handlers test
		// engineStatus against 0.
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
		/**
		 * The fallback key derivation algorithm names are tried in order, and the last
		 * NoSuchAlgorithmException is rethrown when none is available.
		 */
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
			// Throws when the value is absent or empty. The stored value is Base64 without
			// padding.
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
			// The key length in bits follows the salt length. A 16-byte salt gives a 128-bit key,
			// so the salt length decides which AES key size is used.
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
			// The plain "AES" transformation leaves mode and padding to the provider default.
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
