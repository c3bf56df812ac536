// Stand-in for the Virtuoso download SDK's engine settings, kept in the registry. The client API
// reads and changes them as ISettings; save() stores them and tells the download service which
// ones changed.
package com.briridor.virtuososdk.database.impl.provider;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.briridor.virtuososdk.client.ISettings;
import com.briridor.virtuososdk.utility.CommonUtil;

public class Settings extends RegistryInstance implements ISettings {

    /** Bits of DownloaderInterfaces.IDownloader.SettingChange. */
    public static final int HEADROOM = 0x1;
    public static final int MAX_STORAGE = 0x2;
    public static final int CELL_QUOTA = 0x4;
    public static final int BATTERY = 0x10;
    public static final int MAX_SEGMENT_ERRORS = 0x8000;

    /** Action of the local broadcast that carries the changed bits to the download service and the client. */
    public static final String SETTING_CHANGED = ".virtuoso.intent.action.SETTING_CHANGED";
    public static final String EXTRA_BITS = "setting_change_bits";

    private static final String KEY_HEADROOM = "setting_headroom";
    private static final String KEY_MAX_STORAGE = "setting_max_storage";
    private static final String KEY_CELL_QUOTA = "setting_cell_quota";
    private static final String KEY_MAX_SEGMENT_ERRORS = "setting_max_segment_errors";
    private static final String KEY_BATTERY = "setting_battery_threshold";
    private static final String KEY_ALWAYS_REQUEST_PERMISSION = "setting_always_request_permission";
    private static final String KEY_CONNECTION_TIMEOUT = "setting_http_connection_timeout";
    private static final String KEY_SOCKET_TIMEOUT = "setting_http_socket_timeout";
    private static final String KEY_SEGMENT_ERROR_CODE = "setting_segment_error_http_code";
    private static final String KEY_HEADERS = "setting_global_request_headers";

    private static final String[] KEYS = {KEY_HEADROOM, KEY_MAX_STORAGE, KEY_CELL_QUOTA, KEY_MAX_SEGMENT_ERRORS,
            KEY_BATTERY, KEY_ALWAYS_REQUEST_PERMISSION, KEY_CONNECTION_TIMEOUT, KEY_SOCKET_TIMEOUT,
            KEY_SEGMENT_ERROR_CODE, KEY_HEADERS};

    private long headroom;
    private long maxStorageAllowed;
    private long cellularDataQuota;
    private int maxPermittedSegmentErrors;
    private float batteryThreshold;
    private int changed;

    private Settings(Context context, String authority) {
        super(context.getContentResolver(), authority);
        load();
    }

    public static Settings getInstance(Context context, String authority) {
        return new Settings(context, authority);
    }

    private void load() {
        headroom = getLong(KEY_HEADROOM, 1024);
        maxStorageAllowed = getLong(KEY_MAX_STORAGE, -1);
        cellularDataQuota = getLong(KEY_CELL_QUOTA, 0);
        maxPermittedSegmentErrors = (int) getLong(KEY_MAX_SEGMENT_ERRORS, 10);
        String battery = get(KEY_BATTERY);
        batteryThreshold = battery == null ? 0f : Float.parseFloat(battery);
        changed = 0;
    }

    /** Headroom in megabytes kept free on the disk. */
    @Override
    public long getHeadroom() {
        return headroom;
    }

    @Override
    public void setHeadroom(long headroom) {
        this.headroom = headroom;
        changed |= HEADROOM;
    }

    /** Megabytes the downloads may take; -1 is no limit. */
    @Override
    public long getMaxStorageAllowed() {
        return maxStorageAllowed;
    }

    @Override
    public void setMaxStorageAllowed(long max) {
        maxStorageAllowed = max;
        changed |= MAX_STORAGE;
    }

    /** Megabytes allowed over cellular data; -1 is no limit, 0 none. */
    @Override
    public long getCellularDataQuota() {
        return cellularDataQuota;
    }

    @Override
    public void setCellularDataQuota(long quota) {
        cellularDataQuota = quota;
        changed |= CELL_QUOTA;
    }

    @Override
    public int getMaxPermittedSegmentErrors() {
        return maxPermittedSegmentErrors;
    }

    @Override
    public void setMaxPermittedSegmentErrors(int errors) {
        maxPermittedSegmentErrors = errors;
        changed |= MAX_SEGMENT_ERRORS;
    }

    /** Battery level (0 to 1) below which downloads wait; 0 never waits. */
    @Override
    public float getBatteryThreshold() {
        return batteryThreshold;
    }

    @Override
    public void setBatteryThreshold(float threshold) {
        batteryThreshold = threshold;
        changed |= BATTERY;
    }

    /** Whether a value has been set since the last load() or save(). */
    public boolean hasChanges() {
        return changed != 0;
    }

    public int getBatteryThresholdAsInt() {
        return Math.round(batteryThreshold * 100);
    }

    @Override
    public void save() {
        set(KEY_HEADROOM, Long.toString(headroom));
        set(KEY_MAX_STORAGE, Long.toString(maxStorageAllowed));
        set(KEY_CELL_QUOTA, Long.toString(cellularDataQuota));
        set(KEY_MAX_SEGMENT_ERRORS, Integer.toString(maxPermittedSegmentErrors));
        set(KEY_BATTERY, Float.toString(batteryThreshold));
        if (changed != 0 && CommonUtil.getApplicationContext() != null) {
            Intent intent = new Intent(authority + SETTING_CHANGED);
            intent.putExtra(EXTRA_BITS, changed);
            LocalBroadcastManager.getInstance(CommonUtil.getApplicationContext()).sendBroadcast(intent);
        }
        changed = 0;
    }

    public boolean alwaysRequestPermission() {
        return getBool(KEY_ALWAYS_REQUEST_PERMISSION, false);
    }

    /** Milliseconds. */
    public int getHTTPConnectionTimeout() {
        return (int) getLong(KEY_CONNECTION_TIMEOUT, 30000);
    }

    /** Milliseconds. */
    public int getHTTPSocketTimeout() {
        return (int) getLong(KEY_SOCKET_TIMEOUT, 30000);
    }

    /** Status the local proxy answers for a segment that failed to download. */
    public int getSegmentErrorHttpCode() {
        return (int) getLong(KEY_SEGMENT_ERROR_CODE, 404);
    }

    /** Headers added to every download request. */
    public Bundle getGlobalRequestHeaders() {
        return CommonUtil.jsonStringToBundle(get(KEY_HEADERS), "headers");
    }

    /** Back to the defaults. */
    public Settings reset() {
        Bundle keys = new Bundle();
        for (String key : KEYS) {
            keys.putString(key, null);
        }
        removeValues(keys);
        load();
        return this;
    }
}
