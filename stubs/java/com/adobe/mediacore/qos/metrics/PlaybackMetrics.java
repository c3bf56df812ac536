// Stand-in for Adobe media-core's PlaybackMetrics (com.adobe.mediacore.qos.metrics.PlaybackMetrics): figures of the
// playing item.
package com.adobe.mediacore.qos.metrics;

public class PlaybackMetrics {

    private final long bitrate;
    private final long droppedFramesCount;

    public PlaybackMetrics(long bitrate, long droppedFramesCount) {
        this.bitrate = bitrate;
        this.droppedFramesCount = droppedFramesCount;
    }

    /** Bits per second of the playing profile. */
    public long getBitrate() {
        return bitrate;
    }

    public long getDroppedFramesCount() {
        return droppedFramesCount;
    }
}
