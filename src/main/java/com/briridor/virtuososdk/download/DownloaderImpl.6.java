package com.briridor.virtuososdk.download;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import com.briridor.virtuoso.net.security.VSInternalExtension;
import com.briridor.virtuososdk.backplane.DownloadStartPermissionRequest;
import com.briridor.virtuososdk.client.IAssetPermission;
import com.briridor.virtuososdk.database.impl.provider.BackplaneSettings;
import com.briridor.virtuososdk.database.impl.provider.EventInstance;
import com.briridor.virtuososdk.database.impl.provider.Settings;
import com.briridor.virtuososdk.interfaces.toolkit.InterfaceFactory;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVEvent;
import com.briridor.virtuososdk.internal.interfaces.IEngVFile;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCDependancyExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadFactory;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.OrderedBlockingDeque;
import com.briridor.virtuososdk.monitor.BatteryMonitor;
import com.briridor.virtuososdk.monitor.CpuMonitor;
import com.briridor.virtuososdk.monitor.ExternalStorageInfo;
import com.briridor.virtuososdk.monitor.LocalWifiMonitor;
import com.briridor.virtuososdk.monitor.MemoryMonitor;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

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
		static class PlatformHostnameVerifier implements HostnameVerifier
		{
			private PlatformHostnameVerifier() {}

			/**
			 * Looks up the platform default verifier on every call, so a later change to the
			 * default takes effect here too.
			 */
			@Override
			public boolean verify(String hostname, SSLSession session)
			{
				return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
			}
		}

		private DownloaderImpl owner;
		private AtomicInteger counter = new AtomicInteger();
		private Object lock = new Object();
		private AtomicBoolean cancelled = new AtomicBoolean(false);
		private Integer lastKillCode = null;
		private List<Integer> codeHistory = new ArrayList<Integer>();
		private long lastCheckTime = 0L;

		private SSLSocketFactory socketFactory = null;
		private HostnameVerifier hostnameVerifier = null;
		/**
		 * Volatile so a write from another thread is seen here. It is cleared when each download
		 * attempt starts in run().
		 */
		volatile boolean retryRequested = false;

		private final DownloadState state;
		private final RetryState retryState;
		private final DownloadStop stop;
		private Bundle extras;
		private final BackplaneSettings settings;
		private Settings appSettings;
		private EventInstance event;
		private IEngVAsset item;
		private MemoryMonitor outOfMemoryCheck;
		private VSInternalExtension securityExtension;		

		/**
		 * run() counts this down once, even after an exception, because its catch swallows
		 * everything. A waiter also needs the second count from somewhere else.
		 */
		private CountDownLatch completionLatch = new CountDownLatch(2);
		
		/** Implementation will run the download. */
		@Override
		@SuppressLint("NewApi")
		public void run()
		{
			try 
			{
				CnCLogger.Log.i("c[ " + state.assetId +"] Download thread started");

				outOfMemoryCheck.updateTotals(state.context);
				CnCLogger.Log.i("Start run download Memory on " + item.getUuid() + "  " + outOfMemoryCheck.toString());

				// A non-numeric http.maxConnections property throws NumberFormatException here,
				// which ends the run through the catch below.
				configureHttpConnections(DownloadSpec.Instance().getMaxDownloadThreads(appSettings));

			// by pass
				if ( item.getDownloadStatus() != 11 ) 
				{
					// while we are downloading we are always going to show that we are in a good state
					if( owner.engineStatus.status() != 0)
					{
						owner.changeStatus(0);
					}

					// Permission is requested only when the backplane feature is on, a limit
					// applies, and the stored code is -1 or lower. A code of 0 or above skips the
					// request, and the download stays permitted.
					IAssetPermission permission = null;
					boolean downloadPermitted = true;
					int permissionErrorCode = item.getDownloadPermissionCode();
					if (!settings.getBackplaneFeatureDisabled() && (hasDownloadLimits() || item.getAssetDownloadLimit() > -1) && permissionErrorCode <= -1)
					{

						DownloadStartPermissionRequest permissionRequest = new DownloadStartPermissionRequest(state.context, state.assetId, item.getAssetId(), item.getUuid(), item.getAssetDownloadLimit());
						permissionRequest.executeToJson(state.context, new Bundle());
						downloadPermitted = permissionRequest.downloadPermitted();
						permissionErrorCode = permissionRequest.getPermissionResponseCode();
						permission = permissionRequest.getAssetPermission();
					}
					item.setDownloadPermissionCode(permissionErrorCode);

					// The status from before it is overwritten with 2; it decides the 518 override
					// after the download.
					int cachedCode = item.getDownloadStatus();
					item.setDownloadStatus(2);
					item.setPermissionResponse(permission);
					owner.objectMessage(1, item);

					if (!downloadPermitted)
					{
						// A download permission error code was received
						int downloadErrorCode;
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
							// Stored as -1 rather than -63. Any value of -1 or lower makes the
							// next run ask the backplane again.
							item.setDownloadPermissionCode(-1);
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
						owner.postAssetComplete(item, downloadErrorCode, this);
					}
					else
					{
						// attempt download
						lastCheckTime = System.currentTimeMillis();
						// The retry count starts at zero for each asset, so MAX_DOWNLOAD_ERRORS is
						// counted per download, not across downloads.
						retryState.count = 0;
						retryRequested = false;
						
						// set the progress tracker throttle value from preferences
						state.progressTracker.setThrottle(VirtuosoContentBox.getThrottleDownload(CommonUtil.getApplicationContext(), state.assetId));
						
						int retCode = downloadWithRetries();

						// Runs whether the download succeeded or failed.
						reportCellQuota(0, true);

						// check suspension state
						if(cancelled.get())
						{
							retCode = lastKillCode;
						}

						// treat repeated network errors on a cell-blocked asset as retryable
						if(retCode == 7)
						{
							// A network error becomes 518 only if nothing stopped the download,
							// permissions are fine, the asset was in status 3 or 4 before this
							// run, and fewer than MAX_DOWNLOAD_ERRORS retries were used.
							if(!stop.isSet() && owner.checkPermissions() == 0)
							{
								if(cachedCode == 3 || cachedCode == 4)
								{
									if(retryState.count < MAX_DOWNLOAD_ERRORS)
									{
										CnCLogger.Log.d("Downloader overriding completion state due to repetitive network errors on asset: " + item.getAssetId());
										retCode = 518;
									}
								}
							}
						}
						// The stop flag is cleared before the result is posted, so the next
						// download starts unstopped.
						stop.reset();
						owner.postAssetSanityCheck(item,retCode, this);
					}
				} 
				else
				{
					// Status 11 skips both the permission check and the transfer, and completes
					// with code 13.
					owner.postAssetComplete(item,13,this);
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
			return mapDownloadError(code, true);
		}

		private int downloadWithRetries() {
			int dlReturnCode;

			boolean retry = false;
			do {
				if (!settings.getBackplaneFeatureDisabled())
				{
				// Reporting downloads starting.
					sendDownloadStartEvent();
				}
					
				if (retry) {
					CnCLogger.Log.w("tryDownloadItem(): Network failure -- trying again for item: " + item.getAssetURL());
					CnCLogger.Log.w("tryDownloadItem(): bytes read on the previous attempt: " + retryState.bytesRead);
				}
				
				// With MAX_DOWNLOAD_ERRORS at 3, this is the third attempt. It is the only one
				// delayed by 2.5 seconds.
				if (retryState.count == 2) {
					// If downloads keep on failing past the second try,
					// pause before trying again.
					pauseBeforeRetry();
				}

				// Cleared before every attempt, so only bytes received during this attempt can
				// keep the loop going.
				retryState.bytesRead = 0; // Reset the counter
				dlReturnCode = 7;
				try 
				{
					dlReturnCode = downloadItem();
					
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
				
					// A message naming ENOENT or the storage root is a file access error (8). The
					// storage check is skipped, but the attempt still counts toward the retry
					// limit.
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
							
							// Under 8 KB free, or a failure while checking, returns 5 at once. The
							// retry count is not raised.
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

				// With the default of 3, the third counted failure gives up with 12, whatever the
				// last code was.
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
			String networkType = "wifi";
			if (CommonUtil.NetworkHelpers.isCell(state.context))
			{
				networkType = "cellular";
			}
			IEngVEvent virtuosoEvent = InterfaceFactory.virtuosoEvent("download_start", item.getAssetId(), networkType);
			
			virtuosoEvent.setData((long) item.getCurrentSize());
			event.addEvent(virtuosoEvent);
		}
		
		private void sendDownloadCompleteEvent(int error)
		{
			String networkType = "wifi";
			if (CommonUtil.NetworkHelpers.isCell(state.context))
			{
				networkType = "cellular";
			}
			IEngVEvent virtuosoEvent = InterfaceFactory.virtuosoEvent("download_complete", item.getAssetId(), networkType);
			
			virtuosoEvent.setData((long) item.getCurrentSize());
			event.addEvent(virtuosoEvent);
		}
		
		private void sendDownloadErrorEvent(long error)
		{
			String networkType = "wifi";
			if (CommonUtil.NetworkHelpers.isCell(state.context))
			{
				networkType = "cellular";
			}
			
			IEngVEvent virtuosoEvent = InterfaceFactory.virtuosoEvent("download_error", item.getAssetId(), networkType);
			
			virtuosoEvent.setData((long) item.getCurrentSize());
			// Codes not listed here, such as 11, 20 to 22 and 24, add no text. The event carries
			// only the current size.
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
				// An interrupt ends the wait early, and the download then proceeds.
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
			// Built once per thread. If the security extension throws, the platform default SSL
			// factory is used instead.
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
			// HTTPS connections get this thread's socket factory and hostname verifier. Timeouts
			// come from DownloadSpec. Bundle headers are not applied here.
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
				// Every key becomes a header, and all of them go through setHeader, so overriding
				// setHeader covers these too. Bundle.getString yields null for a key whose value
				// is not a String.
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
			int httpMaxCon = 0;
			String httpMaxConString = System.getProperty("http.maxConnections");
			// An unset or empty property is treated as 0, so it is always overwritten with the
			// wanted count.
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
			// Keep-alive is forced on when the checked value is empty or "false".
			if(TextUtils.isEmpty(httpMaxConString) || "false".equalsIgnoreCase(httpMaxConString))
			{
				System.setProperty("http.keepAlive", "true");
				CnCLogger.Log.d("property http.keepAlive is  now set as: " + System.getProperty("http.keepAlive"));
			}


		}

		private int downloadFile2(int fileSequence, AtomicBoolean cancelled) throws Exception
		{

			int dlReturnCode;
			boolean hostError = false;
			boolean bytesGot = false;
			boolean hasRetried = false;

			int retries = 0;
			int socketExceptionRetries = 0;

			do {

				// Both flags are cleared every pass. Only a failure in this pass can request
				// another one.
				hostError = bytesGot = false;

				double bytes = item.getCurrentSize();

				try {

					dlReturnCode = download((IEngVFile) item, fileSequence, cancelled);

					// HTTP block error - possibly have an incomplete segment 
					if( 513 == dlReturnCode && !hasRetried)
					{
						hasRetried = true;
						dlReturnCode = download((IEngVFile) item, fileSequence, cancelled);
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
							dlReturnCode = download((IEngVFile) item, fileSequence, cancelled);
							tries++;
						}
					}
					// Any completed request, even one returning an error code, resets the shared
					// retry count.
					retryState.count = 0;	
				} 
				catch (UnknownHostException e) 
				{
					CnCLogger.Log.w("tryDownloadItem(): Network unavaialble -- Received unknown host excpetion: " + e.getMessage());
		
					retryState.count++;

					// send Host network unavailable
					CommonUtil.Broadcasts.sendBroadcast("virtuoso.intent.action.UNKNOWN_HOST", LocalWifiMonitor.class);

					retries++;
					// Progress is measured from the file size before this pass. Any growth means
					// the pass made progress, and the loop tries again.
					retryState.bytesRead = (long) (item.getCurrentSize() - bytes);
					bytesGot = item.getCurrentSize() - bytes > 0;
					hostError = true;
					dlReturnCode = 7;
				} 
				catch (SocketTimeoutException e) 
				{
					// A timeout does not advance retries or the retry count. Only the first one in
					// a call loops again, whatever the progress: the counter is 1 and 1 < 2.
					socketExceptionRetries++;
					bytesGot = socketExceptionRetries < 2;
					hostError = true;
					dlReturnCode = 7;
				} 
				catch (IOException e) 
				{
					// During cancellation the IOException is reported as 519. Since hostError
					// stays false, the loop ends.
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
						// The default is 5. ENOENT gives 8, ENOSPC keeps 5, and any other message
						// gives 7 unless less than 8 KB is free. If the storage check itself
						// throws, the result stays 5.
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

						retryState.bytesRead = (long) (item.getCurrentSize() - bytes);
						bytesGot = item.getCurrentSize() - bytes > 0;
						hostError = true;
					}
				} 
				catch (Throwable t) 
				{
					// Assume the exception is caused by the network
					CnCLogger.Log.w("tryDownloadItem(): Network problem -- unknown error: " + t.getMessage());
					retryState.count++;
					retries++;

					retryState.bytesRead = (long) (item.getCurrentSize() - bytes);
					bytesGot = item.getCurrentSize() - bytes > 0;
					hostError = true;
					dlReturnCode = 7;
				}

				// Only unknown host and other non-IO failures raise retries. IOExceptions and
				// timeouts never end the loop through this limit.
				if (retries >= MAX_DOWNLOAD_ERRORS) 
				{
					// No more retries - give up
					CnCLogger.Log.e("c[ " + state.assetId + "] No internet connection: connection not usable");	
					
					// The mapped status is recorded on the item before giving up, so its blocked
					// state matches the last error.
					item.setDownloadStatus(
							mapDownloadError(dlReturnCode, true));

					// send event
					sendDownloadErrorEvent(dlReturnCode);
					return 12;
					
				}
			} while ((hostError && bytesGot) && !cancelled.get());

			return dlReturnCode;
		}
	}


	/** The downloader thread */
	private final AtomicReference<DownloadThread> downloadThread = new AtomicReference<DownloadThread>(null);
	
	/** The current no of active downloads */
	int activeDownloads = 0;
	
	/** Executor for handling rejected tasks */
	ExecutorService rejectExecutor = Executors.newSingleThreadExecutor(new CnCThreadFactory("rej", Thread.NORM_PRIORITY));

	CpuMonitor.CpuInfo cpuInfo;

	VirtuosoEngineStatus engineStatus = null;

	private Bundle pendingBundle = new Bundle();

	/** The class which supplies info */
	private DownloaderInterfaces.DownloadProvider downloadProvider;

	private BatteryMonitor batteryMonitor;

	private CpuMonitor cpuMonitor;

	/** Queued messages */
	private final List<Message> messageQueue = new ArrayList<Message>();			

	private VSInternalExtension securityExtension = null;

	/** Wait-able lock */	
	CnCReentrantLock lock;
	CnCReentrantLock.AwaitableCondition condition;

	/** Hook for the thread pool */
	DependencyHook hook;

	/** Executor for running download tasks */
	ExecutorService downloadExecutor;

	CnCThreadPoolExecutor threadPool;
	OrderedBlockingDeque<DownloadProgressRunnable> downloadQueue;
	List<Dependency> pendingTasks = new ArrayList<>();
	List<Dependency> dependencies = new ArrayList<>();

	RetryState retryState = new RetryState();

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
