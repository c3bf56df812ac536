// Stand-in for Adobe media-core's LoadInformation (com.adobe.mediacore.qos.LoadInformation): one finished download.
package com.adobe.mediacore.qos;

public class LoadInformation {

    private final String url;
    private final long size;
    private final long downloadDuration;

    /** size in bytes, downloadDuration in milliseconds. */
    public LoadInformation(String url, long size, long downloadDuration) {
        this.url = url;
        this.size = size;
        this.downloadDuration = downloadDuration;
    }

    public String getUrl() {
        return url;
    }

    public long getSize() {
        return size;
    }

    public long getDownloadDuration() {
        return downloadDuration;
    }
}
