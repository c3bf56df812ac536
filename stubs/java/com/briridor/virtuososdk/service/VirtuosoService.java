// Stand-in for the Virtuoso download SDK's VirtuosoService: the service that hosts the download
// engine (this repository's DownloaderImpl), feeds it the download queue, quotas and settings,
// stores what it reports, tells the client and the app's notification receiver, starts the local
// playback server (VirtuosoClientHTTPService) and runs device unregistration.
package com.briridor.virtuososdk.service;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.database.impl.provider.BackplaneSettings;
import com.briridor.virtuososdk.database.impl.provider.RegistryInstance;
import com.briridor.virtuososdk.database.impl.provider.Settings;
import com.briridor.virtuososdk.download.DownloaderImpl;
import com.briridor.virtuososdk.download.DownloaderInterfaces;
import com.briridor.virtuososdk.interfaces.IVirtuosoService;
import com.briridor.virtuososdk.interfaces.toolkit.Assets;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoDownloadEngineStatus;
import com.briridor.virtuososdk.manager.PermissionManager;
import com.briridor.virtuososdk.monitor.BatteryMonitor;
import com.briridor.virtuososdk.monitor.ConnectivityMonitor;
import com.briridor.virtuososdk.monitor.CpuMonitor;
import com.briridor.virtuososdk.utility.ClientStorageInfo;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VirtuosoService extends Service {

    /** Local broadcasts to the client (action prefixed with the authority). */
    public static final String ENGINE_STATUS = ".virtuoso.intent.action.ENGINE_STATUS_UPDATE";
    public static final String DOWNLOAD_START = ".virtuoso.intent.action.DOWNLOAD_START";
    public static final String DOWNLOAD_PROGRESS = ".virtuoso.intent.action.DOWNLOAD_PROGRESS";
    public static final String DOWNLOAD_COMPLETE = ".virtuoso.intent.action.DOWNLOAD_COMPLETE";
    public static final String DOWNLOAD_ERROR = ".virtuoso.intent.action.DOWNLOAD_ERROR";
    public static final String SEGMENT_COMPLETE = ".virtuoso.intent.action.SEGMENT_COMPLETE";
    public static final String ASSET_EXPIRED = ".virtuoso.intent.action.ASSET_EXPIRED";
    public static final String EXTRA_STATUS = "engineStatus";
    public static final String EXTRA_FILE = "notification_file";

    /** Actions of the intents that start this service. */
    public static final String UNREGISTER = ".virtuoso.intent.action.UNREGISTER";
    public static final String PUSH_MESSAGE = ".virtuoso.intent.action.PUSH_MESSAGE";

    /** Extras of the start intent that carry the device's registration. */
    public static final String EXTRA_USER = "backplane_user";
    public static final String EXTRA_DEVICE = "backplane_device";
    public static final String EXTRA_URL = "backplane_url";
    public static final String EXTRA_PUBLIC_KEY = "backplane_public_key";
    public static final String EXTRA_PRIVATE_KEY = "backplane_private_key";

    private static volatile VirtuosoService running;

    /**
     * Records the device's registration with the backplane at the URL. The backplane server is not
     * here, so the registration is kept on the device: the session is valid and downloads are
     * enabled.
     */
    public static void register(Context context, String authority, URL url, String user, String deviceId,
            String publicKey, String privateKey) {
        BackplaneSettings.getInstance(context, authority)
                .setURL(url)
                .setUser(user)
                .setDeviceId(deviceId)
                .setKeys(publicKey, privateKey)
                .setAuthenticationStatus(1)
                .setDownloadEnabled(true)
                .save();
    }

    String authority;
    Assets assetManager;
    ContentResolver contentResolver;
    private DownloaderImpl downloader;
    private BatteryMonitor batteryMonitor;
    private final ExecutorService tasks = Executors.newSingleThreadExecutor();

    private final BroadcastReceiver clientEvents = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((authority + Assets.QUEUE_CHANGED).equals(action)) {
                if (intent.getBooleanExtra(Assets.EXTRA_REMOVED, false)) {
                    downloader.ItemRemoved(false);
                } else {
                    downloader.NewItem();
                }
            } else if ((authority + Settings.SETTING_CHANGED).equals(action)) {
                int bits = intent.getIntExtra(Settings.EXTRA_BITS, 0);
                downloader.SettingChange(bits);
                if ((bits & Settings.BATTERY) != 0) {
                    downloader.BatterySettingChanged();
                }
            }
        }
    };

    /** The running service, for the receiver below. */
    static VirtuosoService running() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CommonUtil.setApplicationContext(getApplicationContext());
        VirtuosoContentBox.appContext = getApplicationContext();
        authority = CommonUtil.getAuthority(this);
        contentResolver = getContentResolver();
        assetManager = new Assets(this, authority);
        batteryMonitor = new BatteryMonitor(this);
        downloader = new DownloaderImpl(getApplicationContext(), authority, new Observer(), new Provider(), batteryMonitor,
                CpuMonitor.instance(), assetManager);
        ConnectivityMonitor.getInstance().addObserver(downloader);
        IntentFilter filter = new IntentFilter(authority + Assets.QUEUE_CHANGED);
        filter.addAction(authority + Settings.SETTING_CHANGED);
        LocalBroadcastManager.getInstance(this).registerReceiver(clientEvents, filter);
        running = this;
        startService(new Intent(this, VirtuosoClientHTTPService.class));
        downloader.InitiliazationComplete();
        Notification notification = foregroundNotification(null);
        if (notification != null) {
            startForeground(1, notification);
        }
    }

    /** The notification of the app's VirtuosoServiceStarter, declared in its manifest. */
    private Notification foregroundNotification(Intent intent) {
        try {
            ActivityInfo[] receivers = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_RECEIVERS).receivers;
            if (receivers != null) {
                for (ActivityInfo info : receivers) {
                    Class<?> cls = Class.forName(info.name);
                    if (VirtuosoServiceStarter.class.isAssignableFrom(cls)) {
                        return ((VirtuosoServiceStarter) cls.newInstance()).getForegroundServiceNotification(this, intent);
                    }
                }
            }
        } catch (Exception e) {
            CnCLogger.Log.w("no foreground notification", e);
        }
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if ((authority + UNREGISTER).equals(action) || (authority + PUSH_MESSAGE).equals(action)) {
            Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
            if ((authority + PUSH_MESSAGE).equals(action)) {
                if (!"remote_wipe".equals(extras.getString("virtuoso_command"))) {
                    downloader.verifyState();
                    return START_STICKY;
                }
                extras.putBoolean("virtuoso.intent.action.BACKPLANE_REMOTE_WIPE.remote", true);
            }
            extras.putString("com.briridor.virtuososdk.client.pckg", authority);
            tasks.submit(new UnregistrationTask(this, extras));
        } else {
            if (intent != null && intent.hasExtra(EXTRA_USER)) {
                final Intent registration = intent;
                tasks.submit(new Runnable() {
                    @Override
                    public void run() {
                        String url = registration.getStringExtra(EXTRA_URL);
                        try {
                            register(VirtuosoService.this, authority, url == null ? null : new URL(url),
                                    registration.getStringExtra(EXTRA_USER), registration.getStringExtra(EXTRA_DEVICE),
                                    registration.getStringExtra(EXTRA_PUBLIC_KEY), registration.getStringExtra(EXTRA_PRIVATE_KEY));
                        } catch (MalformedURLException e) {
                            CnCLogger.Log.e("bad backplane url " + url, e);
                        }
                    }
                });
            }
            downloader.NewItem();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        running = null;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(clientEvents);
        ConnectivityMonitor.getInstance().removeObserver(downloader);
        downloader.cleanup(null);
        tasks.shutdown();
        super.onDestroy();
    }

    private final IVirtuosoService.Stub binder = new IVirtuosoService.Stub() {
        @Override
        public int state() {
            return downloader.state();
        }

        @Override
        public void pauseDownloads() {
            downloader.Pause();
        }

        @Override
        public void resumeDownloads() {
            downloader.Resume();
        }

        @Override
        public double getOverallThroughput() {
            return downloader.overallThroughput().mbs();
        }

        @Override
        public double getWindowedThroughput() {
            return downloader.windowedThroughput().mbs();
        }

        @Override
        public double getCurrentThroughput() {
            return downloader.currentThroughput().mbs();
        }
    };

    /** The engine's questions: quotas from the settings, the next queued asset. */
    private final class Provider implements DownloaderInterfaces.DownloadProvider {
        @Override
        public double getAllowedCellQuota(DownloaderInterfaces.IDownloader d) {
            long quota = Settings.getInstance(VirtuosoService.this, authority).getCellularDataQuota();
            if (quota < 0) {
                return Double.MAX_VALUE;
            }
            String used = new RegistryInstance(contentResolver, authority).get("cell_quota_used");
            return Math.max(0, CommonUtil.toBytes(quota) - (used == null ? 0 : Double.parseDouble(used)));
        }

        @Override
        public double getAllowedStorageQuota(DownloaderInterfaces.IDownloader d) {
            ClientStorageInfo info = new ClientStorageInfo(authority, VirtuosoService.this);
            info.update();
            return info.getAvailable();
        }

        @Override
        public Bundle getItemBundle(DownloaderInterfaces.IDownloader d) {
            Assets.DownloadQueue queue = assetManager.getDownloadQueue();
            Bundle bundle = new Bundle();
            IIdentifier next = queue.getNextDownload();
            if (next != null) {
                bundle.putParcelable("download_file_data", next);
            } else if (queue.size() > 0) {
                bundle.putBoolean("JUST_MAX_ERRED_ITEMS", true);
            }
            return bundle;
        }

        @Override
        public int getMaxSegmentErrors() {
            return Settings.getInstance(VirtuosoService.this, authority).getMaxPermittedSegmentErrors();
        }

        @Override
        public Bundle getProgressUpdateConfiguration(DownloaderInterfaces.IDownloader d) {
            Bundle b = new Bundle();
            b.putLong("virtuososdk.progressupdate.onMillisecond", 1000L);
            b.putInt("virtuososdk.progressupdate.onPercent", 1);
            return b;
        }

        /** Downloaded assets whose expiry has passed become expired (status 11). */
        @Override
        public void SetExpired() {
            long now = System.currentTimeMillis() / 1000;
            android.database.Cursor c = assetManager.getDownloaded().getCursor(new String[]{"_id"}, null, null);
            try {
                while (c != null && c.moveToNext()) {
                    IEngVAsset asset = (IEngVAsset) assetManager.get(c.getInt(0));
                    long expiry = PermissionManager.effectiveExpiry(asset.getCompletionTime(), asset.getFirstPlayTime(),
                            asset.getEndWindow(), asset.getEad(), asset.getEap());
                    if (expiry <= now) {
                        asset.setDownloadStatus(11);
                        assetManager.update(asset);
                        send(ASSET_EXPIRED, asset);
                        notifyApp(ASSET_EXPIRED, asset);
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    private void send(String action, Parcelable asset) {
        Intent intent = new Intent(authority + action);
        if (asset != null) {
            intent.putExtra(EXTRA_FILE, asset);
            intent.putExtra(Assets.EXTRA_ID, ((IIdentifier) asset).getId());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** Tells the app's notification receiver, declared in its manifest. */
    private void notifyApp(String action, IEngVAsset asset) {
        Intent intent = new Intent(authority + action).setPackage(getPackageName());
        intent.putExtra(EXTRA_FILE, asset);
        intent.putExtra(Assets.EXTRA_ID, asset.getId());
        sendBroadcast(intent);
    }

    private static IEngVAsset assetOf(Parcelable data) {
        if (data instanceof IEngVAsset) {
            return (IEngVAsset) data;
        }
        if (data instanceof Bundle) {
            Parcelable file = ((Bundle) data).getParcelable("virtuoso_file");
            return file instanceof IEngVAsset ? (IEngVAsset) file : null;
        }
        return null;
    }

    private void store(IEngVAsset asset) {
        if (asset != null) {
            assetManager.getDownloadQueue().updateFromDownloader(asset, true);
        }
    }

    /** The engine's reports: stored, then told to the client and the app. */
    private final class Observer implements DownloaderInterfaces.DownloaderObserver {
        @Override
        public void downloadUpdate(DownloaderInterfaces.IDownloader d, int type, Bundle data) {
            Parcelable payload = data.getParcelable("download_update_data");
            if (type == 0) {
                Intent intent = new Intent(authority + ENGINE_STATUS);
                intent.putExtra(EXTRA_STATUS, ((IVirtuosoDownloadEngineStatus) payload).status());
                LocalBroadcastManager.getInstance(VirtuosoService.this).sendBroadcast(intent);
                return;
            }
            IEngVAsset asset = assetOf(payload != null ? payload : data);
            if (type == 3 && asset != null && asset.getDownloadStatus() == 10 && asset.getCompletionTime() <= 0) {
                asset.setCompletionTime(System.currentTimeMillis() / 1000);
            }
            if (type != 16) {
                store(asset);
            }
            if (asset == null) {
                return;
            }
            if ((type == 1 || type == 2) && payload instanceof Bundle) {
                // the engine stopped this download: switched, paused or blocked
                Intent stopped = new Intent(authority + ".NOTIFICATION_DOWNLOAD_STOPPED").setPackage(getPackageName());
                stopped.putExtra(EXTRA_FILE, asset);
                stopped.putExtra(Assets.EXTRA_ID, asset.getId());
                stopped.putExtra("notification_download_stop_reason", ((Bundle) payload).getInt("failure_reason", -1));
                stopped.putExtra("notification_engine_status", d.state());
                sendBroadcast(stopped);
            }
            switch (type) {
                case 1:
                    send(payload instanceof Bundle ? Assets.QUEUE_CHANGED : DOWNLOAD_START, asset);
                    break;
                case 3:
                    send(DOWNLOAD_COMPLETE, asset);
                    notifyApp(".NOTIFICATION_DOWNLOAD_COMPLETE", asset);
                    break;
                case 4:
                case 6:
                    send(DOWNLOAD_ERROR, asset);
                    notifyApp(".EVENT_DOWNLOAD_ERROR", asset);
                    break;
                case 16:
                    send(Assets.QUEUE_CHANGED, null);
                    break;
                default:
                    send(DOWNLOAD_PROGRESS, asset);
                    break;
            }
        }

        @Override
        public void saveFileState(DownloaderInterfaces.IDownloader d, Bundle data, boolean notify) {
            store(assetOf(data));
        }

        @Override
        public void quotaUpdate(DownloaderInterfaces.IDownloader d, Bundle data) {
            RegistryInstance registry = new RegistryInstance(contentResolver, authority);
            String used = registry.get("cell_quota_used");
            double total = (used == null ? 0 : Double.parseDouble(used)) + data.getInt("bearer_data_usage");
            registry.set("cell_quota_used", Double.toString(total));
        }

        @Override
        public void segmentsComplete(DownloaderInterfaces.IDownloader d, Bundle data) {
            IEngVAsset asset = assetOf(data);
            send(SEGMENT_COMPLETE, asset);
        }

        @Override
        public void hlsProgressUpdate(DownloaderInterfaces.IDownloader d, Bundle data, boolean notify) {
            IEngVAsset asset = assetOf(data);
            store(asset);
            if (notify && asset != null) {
                send(DOWNLOAD_PROGRESS, asset);
                notifyApp(".NOTIFICATION_DOWNLOAD_UPDATE", asset);
            }
        }
    }

    /** Receives what the local playback server fetched itself, and tells the engine. */
    public static class ServiceMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            VirtuosoService service = running();
            Parcelable file = intent.getParcelableExtra("virtuoso_file_group");
            if (service != null && file instanceof IEngVSegmentedFile) {
                service.downloader.registerExternalSegmentDownload((IEngVSegmentedFile) file,
                        intent.getIntExtra("virtuoso_file_segment_size", 0));
            }
        }
    }
}
