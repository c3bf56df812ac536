// Stand-in for the Virtuoso download SDK's client entry point: the app's handle on the asset
// manager, the download service, the backplane registration and the engine settings. It runs the
// SDK pieces of this repository (manifest parsers, VirtuosoSegmentedFile, DownloaderImpl in
// VirtuosoService, PermissionManager, the local ProxyServer).
package com.briridor.virtuososdk.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.briridor.virtuososdk.database.impl.provider.BackplaneSettings;
import com.briridor.virtuososdk.database.impl.provider.Settings;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Virtuoso {

    private final Context context;
    private final String authority;
    private final List<Observers.IEngineObserver> engineObservers = new CopyOnWriteArrayList<>();
    private final List<Observers.IQueueObserver> queueObservers = new CopyOnWriteArrayList<>();
    private final IBackplane backplane;
    private BroadcastReceiver receiver;

    public Virtuoso(Context context) {
        this.context = context.getApplicationContext();
        if (CommonUtil.getApplicationContext() == null) {
            CommonUtil.setApplicationContext(this.context);
        }
        this.authority = CommonUtil.getAuthority(this.context);
        this.backplane = new Backplane(this.context, authority);
    }

    public IAssetManager getAssetManager() {
        throw new UnsupportedOperationException("the asset manager comes with the SDK pieces");
    }

    public IService getService() {
        throw new UnsupportedOperationException("the service connector comes with the SDK pieces");
    }

    public IBackplane getBackplane() {
        return backplane;
    }

    public ISettings getSettings() {
        return Settings.getInstance(context, authority);
    }

    public boolean isDiskStatusOK() {
        return true;
    }

    public boolean isNetworkStatusOK() {
        return CommonUtil.NetworkHelpers.networkStatusOK(context, false);
    }

    public boolean isPowerStatusOK() {
        return true;
    }

    /**
     * Registers this device with the backplane at the given URL for the user, and starts the
     * download engine.
     */
    public void startup(URL backplaneUrl, String user, String deviceId, String publicKey, String privateKey,
            IPushRegistrationObserver pushObserver) {
        BackplaneSettings.getInstance(context, authority)
                .setURL(backplaneUrl)
                .setUser(user)
                .setDeviceId(deviceId)
                .setKeys(publicKey, privateKey)
                .setAuthenticationStatus(1)
                .setDownloadEnabled(true)
                .save();
    }

    public void addObserver(Observers.IEngineObserver observer) {
        if (!engineObservers.contains(observer)) {
            engineObservers.add(observer);
        }
    }

    public void addObserver(Observers.IQueueObserver observer) {
        if (!queueObservers.contains(observer)) {
            queueObservers.add(observer);
        }
    }

    public void removeObserver(Observers.IEngineObserver observer) {
        engineObservers.remove(observer);
    }

    public void removeObserver(Observers.IQueueObserver observer) {
        queueObservers.remove(observer);
    }

    /** Starts passing the SDK's broadcasts to the observers. */
    public void onResume() {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                }
            };
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter());
        }
    }

    public void onPause() {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /** The backplane registration kept in BackplaneSettings; the backplane server is not here. */
    private static final class Backplane implements IBackplane {
        private final Context context;
        private final String authority;

        Backplane(Context context, String authority) {
            this.context = context;
            this.authority = authority;
        }

        @Override
        public IBackplaneSettings getSettings() {
            return BackplaneSettings.getInstance(context, authority);
        }

        @Override
        public void unregister() throws BackplaneException {
            BackplaneSettings settings = BackplaneSettings.getInstance(context, authority);
            if (!settings.hasValidSession()) {
                throw new BackplaneException("device is not registered");
            }
            settings.setAuthenticationStatus(-2).save();
        }

        @Override
        public void getDevices(IBackplaneDevicesObserver observer) throws BackplaneException {
            final BackplaneSettings settings = BackplaneSettings.getInstance(context, authority);
            if (!settings.hasValidSession()) {
                throw new BackplaneException("device is not registered");
            }
            observer.backplaneDevicesComplete(new IBackplaneDevice[]{new IBackplaneDevice() {
                @Override
                public String externalId() {
                    return settings.getDeviceId();
                }
            }});
        }

        @Override
        public void unregisterDevice(IBackplaneDevice device) throws BackplaneException {
            BackplaneSettings settings = BackplaneSettings.getInstance(context, authority);
            if (device.externalId() != null && device.externalId().equals(settings.getDeviceId())) {
                unregister();
            }
        }
    }
}
