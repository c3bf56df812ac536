// Stand-in for Adobe media-core's DRMMetadataInfoEventListener (com.adobe.mediacore.DRMMetadataInfoEventListener): a player event listener.
package com.adobe.mediacore;

public interface DRMMetadataInfoEventListener extends EventListener {
    void onDRMMetadataInfo(DRMMetadataInfoEvent event);
}
