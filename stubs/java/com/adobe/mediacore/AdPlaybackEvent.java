// Stand-in for Adobe media-core's AdPlaybackEvent (com.adobe.mediacore.AdPlaybackEvent): an ad's start, progress or
// end. This player inserts no ads, so it never fires one.
package com.adobe.mediacore;

import com.adobe.mediacore.timeline.advertising.Ad;

public class AdPlaybackEvent {

    private final Ad ad;
    private final long time;

    public AdPlaybackEvent(Ad ad, long time) {
        this.ad = ad;
        this.time = time;
    }

    public Ad getAd() {
        return ad;
    }

    public long getTime() {
        return time;
    }
}
