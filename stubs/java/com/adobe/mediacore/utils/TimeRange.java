// Stand-in for Adobe media-core's TimeRange (com.adobe.mediacore.utils.TimeRange): a span of time in milliseconds.
package com.adobe.mediacore.utils;

public class TimeRange {

    private final long begin;
    private final long duration;

    private TimeRange(long begin, long duration) {
        this.begin = begin;
        this.duration = duration;
    }

    public static TimeRange createRange(long begin, long duration) {
        return new TimeRange(begin, duration);
    }

    public long getBegin() {
        return begin;
    }

    public long getEnd() {
        return begin + duration;
    }

    public long getDuration() {
        return duration;
    }
}
