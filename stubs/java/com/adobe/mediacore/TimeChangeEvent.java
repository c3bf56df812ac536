// Stand-in for Adobe media-core's TimeChangeEvent (com.adobe.mediacore.TimeChangeEvent): the playhead, in milliseconds.
package com.adobe.mediacore;

public class TimeChangeEvent {

    private final long time;

    public TimeChangeEvent(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }
}
