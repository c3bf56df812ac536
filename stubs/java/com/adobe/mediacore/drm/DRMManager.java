// Stand-in for Adobe media-core's DRMManager (com.adobe.mediacore.drm.DRMManager), the device's DRM module, which is
// not rebuilt: it decrypts nothing. It keeps the authentication tokens it is given by licence server, issues a licence
// only for a server it holds a token for, and stores licences for the whole process.
package com.adobe.mediacore.drm;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DRMManager {

    /** Error numbers this module reports in onDRMError. */
    private static final int NO_AUTHENTICATION = 3301;
    private static final int EMPTY_TOKEN = 3302;
    private static final int EMPTY_LICENSE = 3303;

    private static final Map<String, byte[]> tokens = new HashMap<>();
    private static final List<byte[]> storedLicenses = new ArrayList<>();

    public void setAuthenticationToken(DRMMetadata metadata, String serverUrl, byte[] token,
                                       DRMOperationCompleteListener listener) {
        if (token == null || token.length == 0) {
            listener.onDRMError(EMPTY_TOKEN, 0, "Empty authentication token", "No token was given for " + serverUrl);
            return;
        }
        synchronized (DRMManager.class) {
            tokens.put(serverUrl, token.clone());
        }
        listener.onDRMOperationComplete();
    }

    public void acquireLicense(DRMMetadata metadata, DRMAcquireLicenseSettings settings, DRMAcquireLicenseListener listener) {
        byte[] token;
        synchronized (DRMManager.class) {
            token = tokens.get(metadata.getServerUrl());
        }
        if (token == null) {
            listener.onDRMError(NO_AUTHENTICATION, 0, "Not authenticated",
                    "No authentication token is set for " + metadata.getServerUrl());
        } else {
            listener.onLicenseAcquired(new DRMLicense(licenseBytes(metadata, token)));
        }
    }

    public void storeLicenseBytes(byte[] licenseBytes, DRMOperationCompleteListener listener) {
        if (licenseBytes == null || licenseBytes.length == 0) {
            listener.onDRMError(EMPTY_LICENSE, 0, "Empty licence", "No licence bytes were given");
            return;
        }
        synchronized (DRMManager.class) {
            if (!isStored(licenseBytes)) {
                storedLicenses.add(licenseBytes.clone());
            }
        }
        listener.onDRMOperationComplete();
    }

    /**
     * In this class the licence is built locally from the UTF-8 server URL, a newline and the
     * stored token, with no request to a licence server, unlike the device's DRM module, which
     * obtains licences from the server named in the metadata.
     */
    private static byte[] licenseBytes(DRMMetadata metadata, byte[] token) {
        byte[] server = (metadata.getServerUrl() + "\n").getBytes(StandardCharsets.UTF_8);
        byte[] bytes = Arrays.copyOf(server, server.length + token.length);
        System.arraycopy(token, 0, bytes, server.length, token.length);
        return bytes;
    }

    private static boolean isStored(byte[] license) {
        for (byte[] stored : storedLicenses) {
            if (Arrays.equals(stored, license)) {
                return true;
            }
        }
        return false;
    }
}
