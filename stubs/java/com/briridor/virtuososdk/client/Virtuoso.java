// Stand-in for the Virtuoso download SDK's client entry point: the app's handle on the asset
// manager, the download service, the backplane registration and the engine settings. It runs the
// SDK classes in src/main/java (manifest parsers, VirtuosoSegmentedFile, DownloaderImpl in
// VirtuosoService, PermissionManager, the local ProxyServer).
package com.briridor.virtuososdk.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.database.impl.provider.BackplaneSettings;
import com.briridor.virtuososdk.database.impl.provider.Settings;
import com.briridor.virtuososdk.interfaces.toolkit.Assets;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.monitor.BatteryMonitor;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.subscriptions.PushTokenManager;
import com.briridor.virtuososdk.utility.ClientStorageInfo;
import com.briridor.virtuososdk.utility.CommonUtil;

import unnamed.VirtuosoServiceConnector;

import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Virtuoso {

    private final Context context;
    private final String authority;
    private final List<Observers.IEngineObserver> engineObservers = new CopyOnWriteArrayList<>();
    private final List<Observers.IQueueObserver> queueObservers = new CopyOnWriteArrayList<>();
    private final IBackplane backplane;
    private final Assets assetManager;
    private final IService service;
    private BroadcastReceiver receiver;
    private Settings settings;

    public Virtuoso(Context context) {
        this.context = context.getApplicationContext();
        CommonUtil.setApplicationContext(this.context);
        VirtuosoContentBox.appContext = this.context;
        this.authority = CommonUtil.getAuthority(this.context);
        this.backplane = new Backplane(this.context, authority);
        this.assetManager = new Assets(this.context, authority);
        this.service = new VirtuosoServiceConnector(this.context);
    }

    public IAssetManager getAssetManager() {
        return assetManager;
    }

    public IService getService() {
        return service;
    }

    public IBackplane getBackplane() {
        return backplane;
    }

    /**
     * The stored settings, read afresh while this handle has no change waiting; with one, the same
     * Settings, so that values set on it are those its save() stores.
     */
    public ISettings getSettings() {
        if (settings == null || !settings.hasChanges()) {
            settings = Settings.getInstance(context, authority);
        }
        return settings;
    }

    /** Whether downloads still have room on the disk. */
    public boolean isDiskStatusOK() {
        ClientStorageInfo info = new ClientStorageInfo(authority, context);
        info.update();
        return info.getAvailable() > 0;
    }

    /** Whether a network is up that downloads may use (cellular only with a cellular quota). */
    public boolean isNetworkStatusOK() {
        return CommonUtil.NetworkHelpers.networkStatusOK(context, false)
                && (!CommonUtil.NetworkHelpers.isCell(context) || getSettings().getCellularDataQuota() != 0);
    }

    /** Whether the battery allows downloads: charging, unknown, or at the threshold or above. */
    public boolean isPowerStatusOK() {
        BatteryMonitor battery = new BatteryMonitor(context);
        int level = battery.getLevel();
        return battery.isCharging() || level < 0 || level >= Settings.getInstance(context, authority).getBatteryThresholdAsInt();
    }

    /**
     * Registers this device with the backplane at the given URL for the user, and starts the
     * download engine.
     */
    public void startup(URL backplaneUrl, String user, String deviceId, String publicKey, String privateKey,
            IPushRegistrationObserver pushObserver) {
        VirtuosoService.register(context, authority, backplaneUrl, user, deviceId, publicKey, privateKey);
        // the service registers again after any unregistration it has still to run
        Intent start = new Intent(context, VirtuosoService.class).setAction(Common.START_VIRTUOSO_SERVICE);
        start.putExtra(VirtuosoService.EXTRA_USER, user);
        start.putExtra(VirtuosoService.EXTRA_DEVICE, deviceId);
        start.putExtra(VirtuosoService.EXTRA_URL, backplaneUrl == null ? null : backplaneUrl.toString());
        start.putExtra(VirtuosoService.EXTRA_PUBLIC_KEY, publicKey);
        start.putExtra(VirtuosoService.EXTRA_PRIVATE_KEY, privateKey);
        context.startService(start);
        PushTokenManager.getInstance().register(context, pushObserver);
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

    private static final String[] EVENTS = {VirtuosoService.ENGINE_STATUS, VirtuosoService.DOWNLOAD_START,
            VirtuosoService.DOWNLOAD_PROGRESS, VirtuosoService.DOWNLOAD_COMPLETE, VirtuosoService.DOWNLOAD_ERROR,
            VirtuosoService.SEGMENT_COMPLETE, VirtuosoService.ASSET_EXPIRED, Assets.QUEUE_CHANGED, Assets.ASSET_DELETED,
            Assets.PARSE_ERROR, Settings.SETTING_CHANGED, ".virtuoso.intent.action.DEVICE_UNREGISTRATION",
            ".virtuoso.intent.action.REMOTE_KILL"};

    /** Starts passing the SDK's broadcasts to the observers. */
    public void onResume() {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    dispatch(intent);
                }
            };
            IntentFilter filter = new IntentFilter();
            for (String event : EVENTS) {
                filter.addAction(authority + event);
            }
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        }
    }

    private void dispatch(Intent intent) {
        String event = intent.getAction().substring(authority.length());
        IIdentifier asset = intent.getParcelableExtra(VirtuosoService.EXTRA_FILE);
        switch (event) {
            case VirtuosoService.ENGINE_STATUS:
                int status = intent.getIntExtra(VirtuosoService.EXTRA_STATUS, -1);
                for (Observers.IEngineObserver o : engineObservers) {
                    o.engineStatusChanged(status);
                }
                break;
            case VirtuosoService.ASSET_EXPIRED:
                for (Observers.IEngineObserver o : engineObservers) {
                    o.assetExpired(asset);
                }
                break;
            case Assets.ASSET_DELETED:
                String assetId = intent.getStringExtra(Assets.EXTRA_ASSET_ID);
                for (Observers.IEngineObserver o : engineObservers) {
                    o.assetDeleted(assetId == null ? "" : assetId, "");
                }
                break;
            case Settings.SETTING_CHANGED:
                int bits = intent.getIntExtra(Settings.EXTRA_BITS, 0);
                for (Observers.IEngineObserver o : engineObservers) {
                    o.settingChanged(bits);
                }
                break;
            case ".virtuoso.intent.action.DEVICE_UNREGISTRATION":
            case ".virtuoso.intent.action.REMOTE_KILL":
                for (Observers.IEngineObserver o : engineObservers) {
                    o.backplaneSettingChanged(0);
                }
                break;
            case Assets.PARSE_ERROR:
                String url = intent.getStringExtra(Assets.EXTRA_URL);
                for (Observers.IQueueObserver o : queueObservers) {
                    o.engineEncounteredErrorParsingAsset(url == null ? "" : url);
                }
                break;
            default:
                for (Observers.IQueueObserver o : queueObservers) {
                    if (event.equals(Assets.QUEUE_CHANGED)) {
                        o.engineUpdatedQueue();
                    } else if (asset == null) {
                        continue;
                    } else if (event.equals(VirtuosoService.DOWNLOAD_START)) {
                        o.engineStartedDownloadingAsset(asset);
                    } else if (event.equals(VirtuosoService.DOWNLOAD_PROGRESS)) {
                        o.enginePerformedProgressUpdateDuringDownload(asset);
                    } else if (event.equals(VirtuosoService.DOWNLOAD_COMPLETE)) {
                        o.engineCompletedDownloadingAsset(asset);
                    } else if (event.equals(VirtuosoService.DOWNLOAD_ERROR)) {
                        o.engineEncounteredErrorDownloadingAsset(asset);
                    } else if (event.equals(VirtuosoService.SEGMENT_COMPLETE)) {
                        o.engineCompletedDownloadingSegment(asset);
                    }
                }
                break;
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

        /** Unregisters this device: the download service deletes its downloads and resets the registration. */
        @Override
        public void unregister() throws BackplaneException {
            BackplaneSettings settings = BackplaneSettings.getInstance(context, authority);
            if (!settings.hasValidSession()) {
                throw new BackplaneException("device is not registered");
            }
            context.startService(new Intent(context, VirtuosoService.class).setAction(authority + VirtuosoService.UNREGISTER));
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
