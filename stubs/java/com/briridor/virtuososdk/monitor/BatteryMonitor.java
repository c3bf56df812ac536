// Stand-in for the Virtuoso download SDK's BatteryMonitor: the battery level and charging state
// from the sticky battery broadcast, and the power callbacks the download engine listens to.
package com.briridor.virtuososdk.monitor;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class BatteryMonitor {

    public interface IBatteryObserver {
        void onPowerConnected();

        void onPowerDisconnected();

        void onBatteryLevelChanged(int level);
    }

    private final Context context;

    public BatteryMonitor(Context context) {
        this.context = context.getApplicationContext();
    }

    private Intent battery() {
        return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /** Percent, or -1 when unknown. */
    public int getLevel() {
        Intent b = battery();
        if (b == null) {
            return -1;
        }
        int level = b.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = b.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        return level < 0 || scale <= 0 ? -1 : level * 100 / scale;
    }

    public boolean isCharging() {
        Intent b = battery();
        return b != null && b.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }
}
