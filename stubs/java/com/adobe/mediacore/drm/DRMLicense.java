// Stand-in for Adobe media-core's DRMLicense (com.adobe.mediacore.drm.DRMLicense): a licence, as bytes.
package com.adobe.mediacore.drm;

public class DRMLicense {

    private final byte[] bytes;

    DRMLicense(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public byte[] toBytes() {
        return bytes.clone();
    }
}
