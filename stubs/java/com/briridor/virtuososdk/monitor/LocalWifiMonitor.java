// Stand-in for the Virtuoso download SDK's LocalWifiMonitor: on an unknown host during a download
// on Wi-Fi it restarts Wi-Fi once, then waits for reset() before trying again.
package com.briridor.virtuososdk.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.briridor.virtuososdk.utility.logger.CnCLogger;

public class LocalWifiMonitor extends BroadcastReceiver {
    private static volatile boolean restarted;

    public static void reset() {
        restarted = false;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onReceive(Context context, Intent intent) {
        if (!"virtuoso.intent.action.UNKNOWN_HOST".equals(intent.getAction()) || restarted) {
            return;
        }
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi != null && wifi.isWifiEnabled()) {
            CnCLogger.Log.i("unknown host on Wi-Fi: restarting Wi-Fi");
            restarted = true;
            wifi.setWifiEnabled(false);
            wifi.setWifiEnabled(true);
        }
    }
}
