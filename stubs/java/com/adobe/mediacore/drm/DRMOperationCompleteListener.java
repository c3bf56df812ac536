// Stand-in for Adobe media-core's DRMOperationCompleteListener (com.adobe.mediacore.drm.DRMOperationCompleteListener):
// the end of a DRM operation.
package com.adobe.mediacore.drm;

public interface DRMOperationCompleteListener {

    void onDRMOperationComplete();

    void onDRMError(int major, int minor, String shortMessage, String longMessage);
}
