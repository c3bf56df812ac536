// Stand-in for Adobe media-core's DRMMetadataInfoEvent (com.adobe.mediacore.DRMMetadataInfoEvent): a protected
// resource's DRM metadata was found while it loaded.
package com.adobe.mediacore;

public class DRMMetadataInfoEvent {

    private final DRMMetadataInfo drmMetadataInfo;

    public DRMMetadataInfoEvent(DRMMetadataInfo drmMetadataInfo) {
        this.drmMetadataInfo = drmMetadataInfo;
    }

    public DRMMetadataInfo getDRMMetadataInfo() {
        return drmMetadataInfo;
    }
}
