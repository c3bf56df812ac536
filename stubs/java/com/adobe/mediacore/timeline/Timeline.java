// Stand-in for Adobe media-core's Timeline (com.adobe.mediacore.timeline.Timeline): maps the player's time to the
// content's own time by taking out the ad breaks placed before it. This player places none.
package com.adobe.mediacore.timeline;

public class Timeline {

    public long convertToLocalTime(long time) {
        return time;
    }
}
