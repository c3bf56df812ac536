// Stand-in for Adobe media-core's PlaybackRateEvent (com.adobe.mediacore.PlaybackRateEvent): a selected or playing rate.
package com.adobe.mediacore;

public class PlaybackRateEvent {

    private final float rate;

    public PlaybackRateEvent(float rate) {
        this.rate = rate;
    }

    public float getRate() {
        return rate;
    }
}
