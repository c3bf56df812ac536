package com.briridor.virtuososdk.manager;

import android.content.Context;
import android.text.TextUtils;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IFile;
import com.briridor.virtuososdk.database.impl.provider.BackplaneSettings;
import com.briridor.virtuososdk.interfaces.toolkit.Assets;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.File;

/**
 * Permissions for asset playback and download
 */
public class PermissionManager {
    
    public static final class Permission {
        private Permission() {}
        
        public static final int ACCESS_DENIED_MOFF = 2;
        public static final int ACCESS_DENIED_WINDOW = 3;
        public static final int ACCESS_DENIED_EXPIRED = 4;
        public static final int ACCESS_DENIED_DISABLED = 5;
        public static final int ACCESS_DENIED_DEVICE_DISABLED = 6;
        public static final int ACCESS_DENIED_FILE_SIZE = 8;
        /**
         * The requested permission is allowed
         */
        public static final int ACCESS_ALLOWED = 1;
        /**
         * There was an error attempting to obtain permissions.
         */
        public static final int ACCESS_NONE = 0;
        /**
         * This will occur when a request is made to check playback status, but the asset does not have a video file available.
         */
        public static final int ACCESS_DENIED_DOES_NOT_EXIST = 7;

    }
    
    /**
     * Checks if an asset is able to play.
     * @param context
     * @return a Permission code, Permission.ACCESS_ALLOWED if the asset is allowed to play
     */
    public int canPlay(Context context, String user, long downloadExpiryWindow, long playExpiryWindow, long startWindow, long endWindow, long completionTime, long firstPlay, double fileSize, String path) {
        // The start check runs first so that a call before the start window reports
        // ACCESS_DENIED_WINDOW. isWithinWindow below would also fail then, but it would report
        // ACCESS_DENIED_EXPIRED.
        if (!hasStarted(startWindow)) {
            CnCLogger.Log.i("PermissionManager: DENIED: before start window");
            return Permission.ACCESS_DENIED_WINDOW;
        }
        
        if (!isWithinWindow(startWindow, endWindow)) {
            CnCLogger.Log.i("PermissionManager: DENIED:  expiry after end window");
            return Permission.ACCESS_DENIED_EXPIRED;
        }
        
        if(isExpiredAfterDownload(completionTime, downloadExpiryWindow)) {
            CnCLogger.Log.i("PermissionManager: DENIED:  expiry after download");
            return Permission.ACCESS_DENIED_EXPIRED;
        }
        
        if(isExpiredAfterPlay(firstPlay, playExpiryWindow)) {
            CnCLogger.Log.i("PermissionManager: DENIED:  expiry after play");
            return Permission.ACCESS_DENIED_EXPIRED;
        }
        
        BackplaneSettings settings = BackplaneSettings.getInstance(context, user);
        if (!settings.hasValidSession()) {
            // A missing session denies playback only when the authentication status is 2. With any
            // other status, the checks continue.
            if (settings.getAuthenticationStatus() == 2) {
                CnCLogger.Log.i("PermissionManager: DENIED: Session invalid");
                return Permission.ACCESS_DENIED_MOFF;
            }   
        }
        
        // The file check is skipped when fileSize is -1 (see getFileSize) or the path is empty, as
        // it is for assets that are not IFile.
        if (fileSize > 0 && !TextUtils.isEmpty(path))
        {
            // We got a file size and path, so a file is expected to exist
            File file = new File(path);
            if (!file.exists())
            {
                // file doesn't exist, denied
                return Permission.ACCESS_DENIED_DOES_NOT_EXIST;
            }
            else
            {
                // file does exist but if its not an archive check size.
                double length = file.length();
                // A directory is accepted without comparing sizes. Only a plain file must match
                // the expected size.
                if (!file.isDirectory() && !CommonUtil.DoubleCompare.equals(length, fileSize))
                {
                    return Permission.ACCESS_DENIED_FILE_SIZE;
                }
            }
        }

        CnCLogger.Log.i("PermissionManager: OKAY"); 
        return Permission.ACCESS_ALLOWED;
    }

    private boolean isExpiredAfterDownload(long downloadTime, long downloadExpiryWindow) {
        // -1 and Long.MAX_VALUE both mean no expiry after download. Excluding Long.MAX_VALUE also
        // keeps the sum below from overflowing.
        if(downloadExpiryWindow == -1L || downloadExpiryWindow == Long.MAX_VALUE)
            return false;
        
        // A downloadTime of 0 means no completion time is recorded, so this rule cannot expire the
        // asset.
        if(downloadTime == 0)
            return false;
        
        // All times here are epoch seconds. For example, a downloadTime of 1000 with a 3600 window
        // is expired from second 4600 onward, including 4600 itself.
        boolean expired = System.currentTimeMillis()/1000 >= downloadTime + downloadExpiryWindow;
        return expired;
    }
    
    private boolean isExpiredAfterPlay(long plays, long playExpiryWindow) {
        if(playExpiryWindow == -1L || playExpiryWindow == Long.MAX_VALUE)
            return false;
        
        // A first play time of 0 means the asset has not been played yet, so the play window has
        // not begun.
        if(plays == 0)
            return false;
        
        boolean expired = System.currentTimeMillis()/1000 >= plays + playExpiryWindow;
        return expired;
    }

    /** Checks whether the asset with the given id may be played. */
    public int canPlay(Context context, String user, String mediaId)
    {
        // first retrieve the item.
        Assets assets = new Assets(context, user);
        IAsset asset = (IAsset) assets.get(mediaId);
        if (asset == null)
        {
            // An unknown media id is reported the same way as a missing file.
            return Permission.ACCESS_DENIED_DOES_NOT_EXIST;
        }
        
        // This is -1 unless the download status is 10, and -1 switches off the file checks in
        // canPlay.
        double fileSize = getFileSize(asset.getDownloadStatus(), asset.getExpectedSize(), asset.getContentLength());
        String assetPath = getPath(asset);
        
        return canPlay(context, user, asset.getEad(), asset.getEap(), asset.getStartWindow(), asset.getEndWindow(), asset.getCompletionTime(), asset.getFirstPlayTime(), fileSize, assetPath);
    }
    
    /** 
     * Retrieves the folder/file path for an asset.  
     * Returns an empty string if there is no path to the file, for example if the asset 
     * does not support it.
     */
    public String getPath(IAsset asset)
    {
        String path = "";
        
        // Non-IFile assets keep the empty path, which makes canPlay skip the file existence and
        // size checks.
        if (asset instanceof IFile)
        {
            IFile file = (IFile) asset;
            path = file.getFilePath();
        }
        
        return path;
    }
    

    /**
     * Checks if the item is in a downloadable state. Returns a Permission code.
     */
    public int canDownload(Context context, String user, boolean isDownloadable, long downloadBy)
    {
        CnCLogger.Log.i("+ canDownload");
        
        // check the item flag
        if (!isDownloadable)
        {
            // if this item is not downloadable, tell the main app
            CnCLogger.Log.i("PermissionManager: DENIED:  download dislabed for item");
            return Permission.ACCESS_DENIED_DISABLED;
        }
        
        // check device
        BackplaneSettings settings = BackplaneSettings.getInstance(context, user);
        if (!settings.getDownloadEnabled())
        {
            // We aren't supposed to be downloading
            CnCLogger.Log.i("PermissionManager: DENIED:  download disabled for device");
            return Permission.ACCESS_DENIED_DEVICE_DISABLED;
        }
        
        // check the download by date. If we are after it, deny the permission
        if (System.currentTimeMillis()/1000 >= downloadBy)
        {
            // outside download window
            CnCLogger.Log.i("PermissionManager: DENIED:  item expired");
            return Permission.ACCESS_DENIED_EXPIRED;
        }
        
        return Permission.ACCESS_ALLOWED;
    }

    private boolean hasStarted(long startwindow) {
        return System.currentTimeMillis()/1000 >= startwindow;
    }
    
    private boolean isWithinWindow(long startwindow, long endwindow) { 
        long currentTime = System.currentTimeMillis()/1000;
        if (currentTime < startwindow) return false;
        if (currentTime > endwindow) return false;
        return true;
    }

    /**
     * Given the download, play, and end window for an asset, this method computes the effective asset
     * expiry time. 
     * @param downloadTime the time that this asset was downloaded
     * @param plays the time that this asset was first played
     * @param endwindow the end window at which this item expires
     * @param downloadWindow The amount of time following download that this asset should expire
     * @param playWindow The amount of time following play that this asset should expire
     * @return the expiry date
     */
    public static long effectiveExpiry(long downloadTime, long plays, long endwindow, long downloadWindow, long playWindow) {
        long dw = Long.MAX_VALUE;
        
        // Download must have happened
        if(downloadTime > 0 && downloadTime != Long.MAX_VALUE) {
            // Check for Wait setting on download Window. If waiting will never expire.
            if(downloadWindow != 0) {
                // A downloadWindow of 0 is the "wait" setting, so dw stays Long.MAX_VALUE and this
                // leg never expires.
                dw = downloadTime + downloadWindow;
            } 
        }
        
        // Must have been played at least once already
        long pw = Long.MAX_VALUE;

        // Check for Wait setting on play Window. If waiting will never expire.
        if(plays > 0 && plays != Long.MAX_VALUE ) {
            if(playWindow != 0)
                pw = plays + playWindow;
        }
        
        
        // Find earlier of DW and PW
        long exp = dw < Long.MAX_VALUE ? dw : Long.MAX_VALUE;
        // Worked example: downloadTime 1000, downloadWindow 500, plays 1200, playWindow 100 and
        // endwindow 2000 give dw 1500 and pw 1300. The result is 1300. With no limits set, the
        // method returns Long.MAX_VALUE.
        exp = pw < exp ? pw : exp;
        
        // Find earlier between exp and EW. endwindow cannot be 0
        exp = endwindow > 0 && endwindow < exp ? endwindow : exp;

        return exp;
    }
    
    /** Gets the file size for an asset dependent on the type of asset.
     * @param downloadStatus The download status of the asset.
     * @param expectedSize The expected size of the asset.
     * @param fileSize The actual file size of the asset.
     * @return The size to check against, or -1 if the size should not be checked
     */
    public double getFileSize(int downloadStatus, double expectedSize, double fileSize)
    {
        double size;
        
        switch(downloadStatus)
        {
            // Only status 10 yields a size to check. An expectedSize of 0 or less falls back to
            // the measured fileSize.
            case 10:
                // file size is expected size (if known, else file size)
                size = (expectedSize > 0) ? expectedSize : fileSize;
                break;
                
            default:
                // invalidate size by returning negative size
                size = -1;
        }
        
        return size;
    }
}
