// Stand-in for Adobe media-core's Ad (com.adobe.mediacore.timeline.advertising.Ad): one ad of an ad break.
package com.adobe.mediacore.timeline.advertising;

public class Ad {

    private final long duration;
    private final AdAsset primaryAsset;

    public Ad(long duration, AdAsset primaryAsset) {
        this.duration = duration;
        this.primaryAsset = primaryAsset;
    }

    /** Milliseconds. */
    public long getDuration() {
        return duration;
    }

    public AdAsset getPrimaryAsset() {
        return primaryAsset;
    }
}
