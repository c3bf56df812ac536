// Stand-in for the Virtuoso download SDK's backplane settings: the device registration and the
// limits the backplane grants, kept in the registry.
package com.briridor.virtuososdk.database.impl.provider;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.briridor.virtuososdk.client.IBackplane;

import java.net.MalformedURLException;
import java.net.URL;

public class BackplaneSettings extends RegistryInstance implements IBackplane.IBackplaneSettings {

    private static final String KEY_URL = "backplane_url";
    private static final String KEY_USER = "backplane_user";
    private static final String KEY_DEVICE = "backplane_device";
    private static final String KEY_PUBLIC_KEY = "backplane_public_key";
    private static final String KEY_PRIVATE_KEY = "backplane_private_key";
    private static final String KEY_AUTHENTICATION = "backplane_authentication_status";
    private static final String KEY_DOWNLOAD_ENABLED = "backplane_download_enabled";
    private static final String KEY_FEATURE_DISABLED = "backplane_feature_disabled";
    private static final String KEY_MAX_DOWNLOADS = "backplane_max_permitted_downloads";
    private static final String KEY_MAX_PER_ACCOUNT = "backplane_max_downloads_per_account";
    private static final String KEY_MAX_PER_ASSET = "backplane_max_downloads_per_asset";
    private static final String KEY_MAX_COPIES = "backplane_max_copies_per_asset";
    private static final String KEY_EXPIRY_AFTER_PLAY = "backplane_expiry_after_play";
    private static final String KEY_EXPIRY_AFTER_DOWNLOAD = "backplane_expiry_after_download";
    private static final String KEY_PUSH_TOKEN = "backplane_push_token";
    private static final String KEY_APP_VERSION = "backplane_application_version";

    private static final String[] KEYS = {KEY_URL, KEY_USER, KEY_DEVICE, KEY_PUBLIC_KEY, KEY_PRIVATE_KEY,
            KEY_AUTHENTICATION, KEY_DOWNLOAD_ENABLED, KEY_FEATURE_DISABLED, KEY_MAX_DOWNLOADS, KEY_MAX_PER_ACCOUNT,
            KEY_MAX_PER_ASSET, KEY_MAX_COPIES, KEY_EXPIRY_AFTER_PLAY, KEY_EXPIRY_AFTER_DOWNLOAD, KEY_PUSH_TOKEN,
            KEY_APP_VERSION};

    /** Values set but not saved yet. */
    private final Bundle pending = new Bundle();

    private BackplaneSettings(Context context, String authority) {
        super(context.getContentResolver(), authority);
    }

    public static BackplaneSettings getInstance(Context context, String authority) {
        return new BackplaneSettings(context, authority);
    }

    private String value(String key) {
        return pending.containsKey(key) ? pending.getString(key) : get(key);
    }

    private long longValue(String key, long fallback) {
        String v = value(key);
        return TextUtils.isEmpty(v) ? fallback : Long.parseLong(v);
    }

    private BackplaneSettings put(String key, Object v) {
        pending.putString(key, v == null ? null : v.toString());
        return this;
    }

    public BackplaneSettings save() {
        updateFromBundle(pending);
        pending.clear();
        return this;
    }

    /** Forgets the registration and everything the backplane granted. */
    public RegistryInstance reset() {
        Bundle keys = new Bundle();
        for (String key : KEYS) {
            keys.putString(key, null);
        }
        removeValues(keys);
        pending.clear();
        return this;
    }

    @Override
    public URL getURL() {
        String url = value(KEY_URL);
        try {
            return TextUtils.isEmpty(url) ? null : new URL(url);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public BackplaneSettings setURL(URL url) {
        return put(KEY_URL, url);
    }

    public String getUser() {
        return value(KEY_USER);
    }

    public BackplaneSettings setUser(String user) {
        return put(KEY_USER, user);
    }

    public String getDeviceId() {
        return value(KEY_DEVICE);
    }

    public BackplaneSettings setDeviceId(String deviceId) {
        return put(KEY_DEVICE, deviceId);
    }

    public String getPublicKey() {
        return value(KEY_PUBLIC_KEY);
    }

    public String getPrivateKey() {
        return value(KEY_PRIVATE_KEY);
    }

    public BackplaneSettings setKeys(String publicKey, String privateKey) {
        put(KEY_PUBLIC_KEY, publicKey);
        return put(KEY_PRIVATE_KEY, privateKey);
    }

    /** 1 registered, 2 session ended, -1 wiped remotely, -2 unregistered, 0 never registered. */
    public int getBackplaneAuthenticationStatus() {
        return (int) longValue(KEY_AUTHENTICATION, 0);
    }

    public int getAuthenticationStatus() {
        return getBackplaneAuthenticationStatus();
    }

    public BackplaneSettings setAuthenticationStatus(int status) {
        return put(KEY_AUTHENTICATION, status);
    }

    public boolean hasValidSession() {
        return getBackplaneAuthenticationStatus() == 1;
    }

    public boolean getDownloadEnabled() {
        return Boolean.parseBoolean(value(KEY_DOWNLOAD_ENABLED));
    }

    public BackplaneSettings setDownloadEnabled(boolean enabled) {
        return put(KEY_DOWNLOAD_ENABLED, enabled);
    }

    public boolean getBackplaneFeatureDisabled() {
        return Boolean.parseBoolean(value(KEY_FEATURE_DISABLED));
    }

    /** Downloads the device may hold; 0 or less is no limit. */
    public long getMaxPermittedDownloads() {
        return longValue(KEY_MAX_DOWNLOADS, -1);
    }

    public long getMaxDownloadsPerAccount() {
        return longValue(KEY_MAX_PER_ACCOUNT, -1);
    }

    public long getMaxDownloadsPerAsset() {
        return longValue(KEY_MAX_PER_ASSET, -1);
    }

    public long getMaxCopiesPerAsset() {
        return longValue(KEY_MAX_COPIES, -1);
    }

    @Override
    public long getExpiryAfterPlay() {
        return longValue(KEY_EXPIRY_AFTER_PLAY, Long.MAX_VALUE);
    }

    @Override
    public long getExpiryAfterDownload() {
        return longValue(KEY_EXPIRY_AFTER_DOWNLOAD, Long.MAX_VALUE);
    }

    public String getDevicePushToken() {
        return value(KEY_PUSH_TOKEN);
    }

    public BackplaneSettings setDevicePushToken(String token) {
        return put(KEY_PUSH_TOKEN, token);
    }

    public BackplaneSettings setApplicationVersion(int version) {
        return put(KEY_APP_VERSION, version);
    }
}
