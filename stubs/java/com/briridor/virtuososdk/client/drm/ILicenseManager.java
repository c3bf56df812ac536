// Stand-in for the Virtuoso download SDK's client type ILicenseManager: licence requests and the
// offline keys kept for an asset.
package com.briridor.virtuososdk.client.drm;

import android.content.Context;
import android.media.MediaDrm;

import java.util.UUID;

public interface ILicenseManager {
    /** Bit 1: Widevine. */
    int supportedLicenseFlags();

    byte[] executeKeyRequest(UUID uuid, MediaDrm.KeyRequest request) throws Exception;

    byte[] executeProvisionRequest(UUID uuid, MediaDrm.ProvisionRequest request) throws Exception;

    void saveKey(Context context, String cacheId, byte[] keySetId);

    byte[] getKey(Context context, String cacheId);
}
