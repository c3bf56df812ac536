package com.briridor.virtuososdk.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Allows to receive network connectivity change notifications via the obtained
 * Singleton instance.
 * @exclude
 */
public final class ConnectivityMonitor extends BroadcastReceiver {

    /**
     * Under memory pressure the garbage collector may clear a soft reference. getInstance then
     * builds a new monitor that has no observers and no receiver registration.
     */
    private static SoftReference<ConnectivityMonitor> instanceReference;
    private List<IOnConnectivityChangeObserver> observers = null;

    private ConnectivityMonitor() {
        observers = new ArrayList<IOnConnectivityChangeObserver>();
    }

    /**
     * Implements the Singleton pattern to provide access to the single instance
     * of this class.
     */
    public static synchronized ConnectivityMonitor getInstance() {
        ConnectivityMonitor monitor = null;
        if (instanceReference != null) {
            monitor = instanceReference.get();
        }
        if (monitor == null) {
            monitor = new ConnectivityMonitor();
            instanceReference = new SoftReference<ConnectivityMonitor>(monitor);
        }
        return monitor;
    }

    /**
     * This interface prescribes the callback method to receive a change in
     * network connectivity state. To receive the callback, an instance of the
     * implementing class has to be added to the connectivity monitor singleton via
     * {@link ConnectivityMonitor#addObserver(IOnConnectivityChangeObserver)}.
     */
    public interface IOnConnectivityChangeObserver {
        /**
         @param info
         The network Information taken from the broadcast.
         @param noConnectivity
         The current connectivity state, set to <b>true</b> if not
         connected to any network an application can potentially access.
         */
        void onConnectivityChange(NetworkInfo info, boolean noConnectivity);
    }

    /**
     * Adds a connectivity change observer to an internal observer list
     * @param observer
     * The observer which wants to receive connectivity change callbacks.
     */
    public synchronized void addObserver(IOnConnectivityChangeObserver observer) {
        // The receiver is registered only when the list is empty, so the first observer triggers
        // the single registration. It happens before the add, so the list is still empty at this
        // point.
        if (observer != null && observers.isEmpty()) {
            Context context = CommonUtil.getApplicationContext();
            IntentFilter filter = new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(this, filter);
        }
        if (observer != null) {
            // Adding an observer that is already present is a no-op, so it is never called twice
            // per broadcast.
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        }
    }

    /**
     * Removes a connectivity change observer from an internal observer list
     * @param observer
     * The observer to remove.
     */
    public synchronized void removeObserver(
            IOnConnectivityChangeObserver observer) {
        boolean removed = observers.remove(observer);
        // Removing the last observer unregisters the receiver. The next addObserver registers it
        // again.
        if (removed && observers.isEmpty()) {
            CommonUtil.getApplicationContext().unregisterReceiver(this);
        }
    }

    public void release() {
        try {

            // Any exception from unregistering is logged and swallowed, so release never throws.
            CommonUtil.Broadcasts.unregisterLocalReceiver(this);
            CommonUtil.Broadcasts.unregisterReceiver(this);

            observers.clear();
        } catch (Exception e) {
            CnCLogger.Log.w("Issue in releasing Connectivity monitor");
        }
    }

    @Override
    protected void finalize() throws Throwable {
        observers.clear();
        super.finalize();
    }

    /**
     * Handles connectivity change broadcasts and passes them on to the observers.
     */
    @Override
	public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            boolean noConnectivity = intent.getBooleanExtra(
                    ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            // The NetworkInfo extra is dereferenced for logging with no null check.
            NetworkInfo networkInfo = (NetworkInfo) intent
                    .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

            CnCLogger.Log.d("Monitor Connectivity " + networkInfo.getState().name()
                    + " type: " + networkInfo.getType() + " connected: "
                    + networkInfo.isConnected() + " available: "
                    + networkInfo.isAvailable());

            notifyObservers(networkInfo, noConnectivity);
        }
    }

    /*
     * Notifies connectivity change observers about a state change
	 * 
	 * @param networkInfo The information about the network causing the state change
	 * @param noConnectivity The changed states flag indicating no connection
     */
    private void notifyObservers(NetworkInfo networkInfo, boolean noConnectivity) {
        synchronized (this) {
            // Observers must not add or remove observers from inside the callback. The lock is
            // reentrant, so the change would go through and break the running iteration.
            for (IOnConnectivityChangeObserver observer : observers) {
                if (observer != null) {
                    observer.onConnectivityChange(networkInfo, noConnectivity);
                }
            }
        }
    }

}
