// Stand-in for the Virtuoso download SDK's LicenseManager: keeps offline key set ids in the app's
// preferences. Licences come from the content owner's licence server, which is not here, so key
// and provisioning requests are refused.
package com.briridor.virtuososdk.client.drm;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaDrm;
import android.util.Base64;

import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;

import java.util.UUID;

public class LicenseManager implements ILicenseManager {
    private static final String PREFS = "VirtuosoLicenses";

    private LicenseManager() {
    }

    public static ILicenseManager buildWithAsset(Context context, IEngVSegmentedFile asset) {
        return new LicenseManager();
    }

    @Override
    public int supportedLicenseFlags() {
        try {
            return MediaDrm.isCryptoSchemeSupported(UUIDS.WIDEVINE_UUID) ? 1 : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, MediaDrm.KeyRequest request) throws Exception {
        throw new IllegalStateException("no licence server configured for " + uuid);
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, MediaDrm.ProvisionRequest request) throws Exception {
        throw new IllegalStateException("no provisioning server configured for " + uuid);
    }

    @Override
    public void saveKey(Context context, String cacheId, byte[] keySetId) {
        prefs(context).edit().putString(cacheId, Base64.encodeToString(keySetId, Base64.NO_WRAP)).apply();
    }

    @Override
    public byte[] getKey(Context context, String cacheId) {
        String key = prefs(context).getString(cacheId, null);
        return key == null ? null : Base64.decode(key, Base64.NO_WRAP);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
