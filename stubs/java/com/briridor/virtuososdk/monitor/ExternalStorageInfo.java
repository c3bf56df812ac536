// Stand-in for the Virtuoso download SDK's ExternalStorageInfo: free space where downloads go.
package com.briridor.virtuososdk.monitor;

import android.os.StatFs;

import com.briridor.virtuososdk.utility.CommonUtil;

public final class ExternalStorageInfo {
    private static final ExternalStorageInfo INSTANCE = new ExternalStorageInfo();

    private volatile long bytesFree;

    private ExternalStorageInfo() {
    }

    public static ExternalStorageInfo getInstance() {
        return INSTANCE;
    }

    public void update() {
        try {
            bytesFree = new StatFs(CommonUtil.Directory.getRoot(CommonUtil.getApplicationContext())).getAvailableBytes();
        } catch (Exception e) {
            bytesFree = 0;
        }
    }

    public long getBytesFree() {
        return bytesFree;
    }
}
