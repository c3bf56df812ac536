// Stand-in for Adobe media-core's DRMMetadataInfo (com.adobe.mediacore.DRMMetadataInfo): the DRM metadata of a
// protected resource.
package com.adobe.mediacore;

import com.adobe.mediacore.drm.DRMMetadata;

public class DRMMetadataInfo {

    private final DRMMetadata drmMetadata;

    public DRMMetadataInfo(DRMMetadata drmMetadata) {
        this.drmMetadata = drmMetadata;
    }

    public DRMMetadata getDRMMetadata() {
        return drmMetadata;
    }
}
