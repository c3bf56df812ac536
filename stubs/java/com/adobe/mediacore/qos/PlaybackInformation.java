// Stand-in for Adobe media-core's PlaybackInformation (com.adobe.mediacore.qos.PlaybackInformation): quality figures
// measured by a QOSProvider.
package com.adobe.mediacore.qos;

public class PlaybackInformation {

    private final long perceivedBandwidth;

    PlaybackInformation(long perceivedBandwidth) {
        this.perceivedBandwidth = perceivedBandwidth;
    }

    /** Bits per second over the downloads seen so far; 0 before any. */
    public long getPerceivedBandwidth() {
        return perceivedBandwidth;
    }
}
