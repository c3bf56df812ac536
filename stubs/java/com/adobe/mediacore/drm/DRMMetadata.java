// Stand-in for Adobe media-core's DRMMetadata (com.adobe.mediacore.drm.DRMMetadata): the DRM metadata of a protected
// resource, naming the server that issues its licences.
package com.adobe.mediacore.drm;

public class DRMMetadata {

    private final String serverUrl;

    public DRMMetadata(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getServerUrl() {
        return serverUrl;
    }
}
