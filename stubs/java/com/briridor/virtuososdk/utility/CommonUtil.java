// Stand-in for the Virtuoso download SDK's helper class CommonUtil: application context and
// authority lookup, the local proxy address, broadcasts, network and file helpers, the licence
// verifier and the playlist URL of a downloaded asset.
package com.briridor.virtuososdk.utility;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.database.impl.provider.BackplaneSettings;
import com.briridor.virtuososdk.database.impl.provider.RegistryInstance;
import com.briridor.virtuososdk.database.impl.provider.VirtuosoSDKContentProvider;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

public final class CommonUtil {
    private CommonUtil() {
    }

    private static Context applicationContext;
    private static volatile String proxy;

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static void setApplicationContext(Context context) {
        applicationContext = context == null ? null : context.getApplicationContext();
    }

    /**
     * The authority of the SDK's content provider: the one the app's provider subclass set, else
     * the authority of the provider the app's manifest declares for it.
     */
    public static String getAuthority(Context context) {
        String authority = VirtuosoSDKContentProvider.authority();
        if (authority != null || context == null) {
            return authority;
        }
        try {
            ProviderInfo[] providers = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers;
            if (providers != null) {
                for (ProviderInfo info : providers) {
                    Class<?> cls = Class.forName(info.name);
                    if (VirtuosoSDKContentProvider.class.isAssignableFrom(cls)) {
                        return info.authority;
                    }
                }
            }
        } catch (Exception e) {
            CnCLogger.Log.e("no SDK content provider declared", e);
        }
        return null;
    }

    /** Base URL of the local playback server, set when it starts. */
    public static void setProxy(String url) {
        proxy = url;
    }

    public static String getProxy() {
        return proxy;
    }

    /** Downloads keep server cookies between requests. */
    public static void checkCookieHandler() {
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(new CookieManager());
        }
    }

    /** Megabytes to bytes; a negative value (disabled) stays negative. */
    public static double toBytes(double megabytes) {
        return megabytes * 1024.0 * 1024.0;
    }

    public static String bundleToJsonString(Bundle bundle, String key) {
        if (bundle == null) {
            return null;
        }
        try {
            JSONObject values = new JSONObject();
            for (String k : bundle.keySet()) {
                Object v = bundle.get(k);
                if (v != null) {
                    values.put(k, v.toString());
                }
            }
            return new JSONObject().put(key, values).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    public static Bundle jsonStringToBundle(String json, String key) {
        Bundle bundle = new Bundle();
        if (TextUtils.isEmpty(json)) {
            return bundle;
        }
        try {
            JSONObject values = new JSONObject(json).optJSONObject(key);
            if (values != null) {
                for (Iterator<String> it = values.keys(); it.hasNext(); ) {
                    String k = it.next();
                    bundle.putString(k, values.getString(k));
                }
            }
        } catch (JSONException e) {
            CnCLogger.Log.w("bad headers json", e);
        }
        return bundle;
    }

    /**
     * The local proxy URL of a downloaded asset's playlist. The path is the asset's own folder
     * (root/authority/uuid/), which is how the proxy finds the asset again: HLS and DASH
     * playlists sit under a folder named after the authority, a smooth streaming manifest under
     * uuid.ism beside the asset folder.
     */
    public static String createPlaylistFile(String httpBase, String localBaseDir, String authority, String uuid, int type) {
        String base = localBaseDir.endsWith("/") ? localBaseDir : localBaseDir + "/";
        String path;
        switch (type) {
            case 6:
                path = base + authority + "/playlist.m3u8";
                break;
            case 7:
                path = new File(base).getParent() + "/" + uuid + ".ism/Manifest";
                break;
            case 8:
                path = base + authority + "/manifest.mpd";
                break;
            default:
                return null;
        }
        String server = httpBase.endsWith("/") ? httpBase.substring(0, httpBase.length() - 1) : httpBase;
        return server + (path.startsWith("/") ? path : "/" + path);
    }

    /** A double updated atomically through its raw long bits. */
    public static final class AtomicDouble {
        private final java.util.concurrent.atomic.AtomicLong bits =
                new java.util.concurrent.atomic.AtomicLong(Double.doubleToRawLongBits(0.0));

        public double get() {
            return Double.longBitsToDouble(bits.get());
        }

        public void set(double value) {
            bits.set(Double.doubleToRawLongBits(value));
        }

        public double setAndGet(double value) {
            set(value);
            return value;
        }

        public double addAndGet(double delta) {
            while (true) {
                long current = bits.get();
                double next = Double.longBitsToDouble(current) + delta;
                if (bits.compareAndSet(current, Double.doubleToRawLongBits(next))) {
                    return next;
                }
            }
        }

        /** Sets the value if it is still expect; returns the value now held. */
        public double compareSetGet(double expect, double update) {
            while (true) {
                long current = bits.get();
                if (Double.longBitsToDouble(current) != expect) {
                    return Double.longBitsToDouble(current);
                }
                if (bits.compareAndSet(current, Double.doubleToRawLongBits(update))) {
                    return update;
                }
            }
        }

        public long rawLongBits() {
            return bits.get();
        }

        public void setRawLongBits(long raw) {
            bits.set(raw);
        }

        public long longValue() {
            return (long) get();
        }

        @Override
        public String toString() {
            return Double.toString(get());
        }
    }

    public static final class Broadcasts {
        private Broadcasts() {
        }

        public static void sendBroadcast(String action, Class<?> receiver) {
            sendBroadcast(action, null, receiver);
        }

        public static void sendBroadcast(String action, Bundle extras, Class<?> receiver) {
            Context context = getApplicationContext();
            Intent intent = new Intent(action);
            if (receiver != null) {
                intent.setComponent(new ComponentName(context, receiver));
            }
            if (extras != null) {
                intent.putExtras(extras);
            }
            context.sendBroadcast(intent);
        }

        public static void sendLocalBroadcast(String action) {
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(action));
        }

        public static void unregisterLocalReceiver(BroadcastReceiver receiver) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
        }

        public static void unregisterReceiver(BroadcastReceiver receiver) {
            try {
                getApplicationContext().unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                // was not registered
            }
        }
    }

    public enum CnCLogLevel {
        DEBUG, VERBOSE
    }

    public static final class Directory {
        private Directory() {
        }

        /** Root folder of all downloads. */
        public static String getRoot(Context context) {
            File base = context.getExternalFilesDir(null);
            if (base == null) {
                base = context.getFilesDir();
            }
            File root = new File(base, "virtuoso");
            root.mkdirs();
            return root.getAbsolutePath();
        }
    }

    public static final class DoubleCompare {
        private static final double EPSILON = 0.0000001;

        private DoubleCompare() {
        }

        public static boolean equals(double a, double b) {
            return Math.abs(a - b) < EPSILON;
        }

        public static boolean lessThan(double a, double b) {
            return a < b && !equals(a, b);
        }
    }

    public static final class FileDownloadCompletion {
        private FileDownloadCompletion() {
        }

        /** Names of the download completion and kill codes. */
        public static String FriendlyReason(int reason) {
            switch (reason) {
                case 0: return "complete";
                case 1: return "blocked";
                case 2: return "paused";
                case 3: return "file removed";
                case 4: return "file expired";
                case 5: return "storage";
                case 6: return "http error";
                case 7: return "network error";
                case 8: return "io error";
                case 9: return "mime type mismatch";
                case 10: return "size mismatch";
                case 12: return "too many errors";
                case 13: return "already expired";
                case 14: return "cellular quota";
                case 15: return "switch";
                case 16: return "removed from queue";
                case 17: return "deleted";
                case 18: return "licence failure";
                case 515: return "removed remotely";
                case 518: return "network error on blocked asset";
                default: return "reason " + reason;
            }
        }
    }

    public static final class FileHelpers {
        private FileHelpers() {
        }

        public static long getFileSize(File file) {
            return file != null && file.exists() ? file.length() : 0L;
        }
    }

    /**
     * Verifies the SDK licence held for the keys the app registered with. The licence is issued
     * by the SDK maker's backplane, which is not here: the backplane stand-in issues none, so
     * with keys present the result is NO_LICENSE.
     */
    public static final class LicenseVerifier {
        private final BackplaneSettings backplaneSettings;
        private final RegistryInstance registry;
        private Common.LicenseError state = new Common.LicenseError(Common.LicenseError.NO_LICENSE);

        public LicenseVerifier(BackplaneSettings backplaneSettings, RegistryInstance registry) {
            this.backplaneSettings = backplaneSettings;
            this.registry = registry;
        }

        public LicenseVerifier verify() {
            if (TextUtils.isEmpty(backplaneSettings.getPublicKey()) || TextUtils.isEmpty(backplaneSettings.getPrivateKey())) {
                state = new Common.LicenseError(Common.LicenseError.NO_KEYS);
            } else {
                state = new Common.LicenseError(Common.LicenseError.NO_LICENSE);
            }
            return this;
        }

        public Common.LicenseError getLicenseState() {
            return state;
        }
    }

    public static final class NetworkHelpers {
        private NetworkHelpers() {
        }

        private static NetworkInfo active(Context context) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm == null ? null : cm.getActiveNetworkInfo();
        }

        public static void dump(NetworkInfo info) {
            CnCLogger.Log.d("network: " + info);
        }

        public static void dump(WifiManager wifi) {
            CnCLogger.Log.d("wifi enabled: " + (wifi != null && wifi.isWifiEnabled()));
        }

        public static boolean isCell(Context context) {
            NetworkInfo info = active(context);
            return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
        }

        public static void logNetwork(Context context) {
            dump(active(context));
        }

        /** True when a connected network is active; otherwise Wi-Fi is turned on when asked. */
        @SuppressWarnings("deprecation")
        public static boolean networkStatusOK(Context context, boolean attemptWifiEnable) {
            NetworkInfo info = active(context);
            if (info != null && info.isConnected()) {
                return true;
            }
            if (attemptWifiEnable) {
                WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifi != null && !wifi.isWifiEnabled()) {
                    wifi.setWifiEnabled(true);
                }
            }
            return false;
        }
    }

    public static final class Parser {
        private Parser() {
        }

        public static HttpURLConnection getConnection(URL url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);
            return connection;
        }
    }
}
