// Stand-in for the Virtuoso download SDK's MemoryMonitor: the free heap the downloader checks.
package com.briridor.virtuososdk.monitor;

import android.app.ActivityManager;
import android.content.Context;

public class MemoryMonitor {
    private long runtimeFreeKb;
    private long systemAvailableKb;

    public MemoryMonitor(Context context) {
        updateTotals(context);
    }

    public void updateTotals(Context context) {
        Runtime rt = Runtime.getRuntime();
        runtimeFreeKb = (rt.maxMemory() - (rt.totalMemory() - rt.freeMemory())) / 1024;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(info);
            systemAvailableKb = info.availMem / 1024;
        }
    }

    public long getRuntimeFreeKb() {
        return runtimeFreeKb;
    }

    @Override
    public String toString() {
        return "MemoryMonitor[runtime free " + runtimeFreeKb + " kB, system available " + systemAvailableKb + " kB]";
    }
}
