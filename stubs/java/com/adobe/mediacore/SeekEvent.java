// Stand-in for Adobe media-core's SeekEvent (com.adobe.mediacore.SeekEvent): where a seek landed, in milliseconds.
package com.adobe.mediacore;

public class SeekEvent {

    private final long actualPosition;

    public SeekEvent(long actualPosition) {
        this.actualPosition = actualPosition;
    }

    public long getActualPosition() {
        return actualPosition;
    }
}
