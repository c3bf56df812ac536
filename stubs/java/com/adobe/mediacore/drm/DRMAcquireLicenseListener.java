// Stand-in for Adobe media-core's DRMAcquireLicenseListener (com.adobe.mediacore.drm.DRMAcquireLicenseListener): the
// end of a licence acquisition.
package com.adobe.mediacore.drm;

public interface DRMAcquireLicenseListener {

    void onLicenseAcquired(DRMLicense license);

    void onDRMError(int major, int minor, String shortMessage, String longMessage);
}
