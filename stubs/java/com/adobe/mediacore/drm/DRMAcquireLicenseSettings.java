// Stand-in for Adobe media-core's DRMAcquireLicenseSettings (com.adobe.mediacore.drm.DRMAcquireLicenseSettings): how a
// licence is acquired. FORCE_REFRESH issues a new one even when one is stored.
package com.adobe.mediacore.drm;

public enum DRMAcquireLicenseSettings {
    FORCE_REFRESH
}
