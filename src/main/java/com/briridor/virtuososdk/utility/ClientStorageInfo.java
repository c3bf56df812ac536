package com.briridor.virtuososdk.utility;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.briridor.virtuososdk.database.impl.provider.RegistryInstance;
import com.briridor.virtuososdk.database.impl.provider.Settings;
import com.briridor.virtuososdk.interfaces.toolkit.Assets;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

/**
 * Provides simple access to information regarding the storage utilized by the Virtuoso SDK.
 */
public class ClientStorageInfo
{
	double freeStorage;
	double appStorage;
	double totalStorage;
	double available;
	double availableStorage;
	double availableLessHeadroom;
	
	Assets assets;
	Context context;
	String appKey;
	
	private RegistryInstance registry;
	private Settings settings;
	
	public ClientStorageInfo(String key, Context context, RegistryInstance registry, Settings settings)
	{
		// All six measurements start at zero and stay there until update() runs successfully.
		resetStorageInfo();
		
		this.appKey = key;
		this.context = context;
		this.settings = settings;
		this.registry = registry;
		assets = new Assets(this.context, this.appKey);
	}
	
	/**
	 * @param  key 			Application key
	 * @param  context		Application context
	 */
	public ClientStorageInfo(String key, Context context)
	{
		this(key, context, new RegistryInstance(context.getContentResolver(), key), Settings.getInstance(context, key));
	}
	
	/**
	 * Update the internal storage information regarding disk usage and available storage for the Virtuoso SDK.
	 */
	public void update()
	{
		String base = registry.GetRegistryBaseDestinationPath(context);
		CnCLogger.Log.d("Retrieved Base Destination Path : " + base);
		// Headroom and the maximum are converted to bytes here. A value below zero after
		// conversion is treated as disabled in updateStorageInfo.
		updateStorageInfo(base, CommonUtil.toBytes(settings.getHeadroom()), CommonUtil.toBytes(settings.getMaxStorageAllowed()));
	}
	
	/**
	 * Provides an indication of the amount of storage space available on the device 
	 * as decided by the configurable headroom and maximum storage usage limit imposed.
	 * @return an indication of the amount of storage available on the device.
	 */
	public double getAvailable()
	{
		return available;
	}
	/**
	 * Provides the amount of storage used in total by the Virtuoso SDK which can be 
	 * purged through eviction and deletion of assets.
	 * @return amount of storage used by the Virtuoso SDK.
	 */
	public double getUsedByApp()
	{
		return appStorage;
	}
	//updates the free and available storage measurements
	private void updateStorageInfo(String path, double headroom, double maxStorage)
	{
		// An unmounted volume or an empty path zeroes every measurement, so getAvailable() then
		// reports 0.
		if(!isMounted() || TextUtils.isEmpty(path))
		{
			CnCLogger.Log.d("no path resetting storage");
			resetStorageInfo();
		}
		else
		{
			// This entry logs the values from the previous update, before anything is recomputed.
			CnCLogger.Log.d("+updateStorageInfo \"storage_info\":{\"free_storage\" : "
					+ String.format("%1$,.2f", freeStorage)
					+ ", \"total_storage\" : " + String.format("%1$,.2f", totalStorage)
					+ ", \"app_storage\" : " + String.format("%1$,.2f",appStorage)
					+ ", \"available\" : " + String.format("%1$,.2f",available)
					+ ", \"availableLessHeadroom\" : " + String.format("%1$,.2f",availableLessHeadroom)
					+ ", \"available_storage\" : " + String.format("%1$,.2f",availableStorage)
					+ "}");
			StatFs stat;
			try
			{
				stat = new StatFs(path);
			}
			catch (Exception e)
			{
				CnCLogger.Log.w("could not run stat", e);
				// If StatFs fails on the path, all values are zeroed rather than left at their
				// previous readings.
				resetStorageInfo();
				return;
			}
			
			long numBlocks = stat.getAvailableBlocks();
			long blocksize = stat.getBlockSize();
			long totalBlocks = stat.getBlockCount();
			// The multiplication is done in long and then widened to double. For example, 1,000
			// blocks of 4,096 bytes gives 4,096,000.
			this.freeStorage = numBlocks * blocksize;
			this.totalStorage = totalBlocks * blocksize;
			this.appStorage = usedBytes();
			CnCLogger.Log.d("from stat \"storage_info\":{\"free_storage\" : "
					+ String.format("%1$,.2f", freeStorage)
					+ ", \"total_storage\" : " + String.format("%1$,.2f", totalStorage)
					+ ", \"app_storage\" : " + String.format("%1$,.2f",appStorage) + "}");
			CnCLogger.Log.d("max storage from registry [" + maxStorage + " ]");
			double maxActual = maxStorage;
			double headroomActual = headroom;
			CnCLogger.Log.d("After parse - max storage [ " + String.format("%1$,.2f", maxActual) + " ] headroom [ " + String.format("%1$,.2f", headroomActual) + " ]");
			
			//if it is disabled - treat it like max it
			if (maxActual < 0) {
				maxActual = totalStorage;
			} else {
				//we don't want to allow the max storage to be greater
				//than the total available since then there will be no headroom
				maxActual = Math.min(totalStorage, maxActual);
			}
			
			//if headroom disabled - set to 0
			if (headroomActual < 0) {
				headroomActual = 0;
			}
			
			CnCLogger.Log.d("After checks for disabled -max storage [ " + String.format("%1$,.2f", maxActual) + " ] headroom [ " + String.format("%1$,.2f", headroomActual) + " ]");

			// Worked example: total 32e9, max 10e9 and app 4e9 give availableStorage 6e9. With
			// free 8e9 and headroom 1e9, availableLessHeadroom is 7e9, so available is min(7e9,
			// 6e9) = 6e9.
			availableStorage = Math.max(0, maxActual - appStorage);
			//available is total available less headroom
			availableLessHeadroom = Math.max(0, freeStorage - headroomActual);
			// Available starts as free space minus headroom. It is capped by the remaining
			// allowance only when it is positive, so zero stays zero.
			available = availableLessHeadroom;
			
			//capped at max Storage since if that limit has been reached, no space is available
			//regardless of headroom, we cannot exceed the max storage SDK's usage option
			if (available > 0.0)
				available =  Math.min(available,availableStorage);
			CnCLogger.Log.d("-updateStorageInfo \"storage_info\":{\"free_storage\" : "
					+ String.format("%1$,.2f",freeStorage)
					+ ", \"total_storage\" : " + String.format("%1$,.2f",totalStorage)
					+ ", \"app_storage\" : " + String.format("%1$,.2f", appStorage)
					+ ", \"available\" : " + String.format("%1$,.2f",available)
					+ ", \"availableLessHeadroom\" : " + String.format("%1$,.2f",availableLessHeadroom)
					+ ", \"available_storage\" : " + String.format("%1$,.2f",availableStorage)
					+ "}");
		}
	}
	
	/**
	 * Zeroes every measurement. This is used for the initial state and for any update that cannot
	 * stat the path.
	 */
	void resetStorageInfo()
	{
		freeStorage=0;
		appStorage = 0;
		totalStorage = 0;
		available = 0;
		availableStorage = 0;
		availableLessHeadroom = 0;
	}
	
	private boolean isMounted()
	{
		String diskState = Environment.getExternalStorageState();
		CnCLogger.Log.d("diskStatus is " + diskState);
		// Only MEDIA_MOUNTED counts as mounted, so a read-only mount is treated like no storage.
		return diskState.equals(Environment.MEDIA_MOUNTED);
	}
	
	double usedBytes()
	{
		return assets.usedBytesStorage();
	}
}
