/*
 * Start time and duration of one expanded SegmentTimeline entry, as parsed.
 */
package unnamed;

class TimelineSegment {

    long startTime;
    long duration;

    public TimelineSegment(long startTime, long duration) {
        this.startTime = startTime;
        this.duration = duration;
    }
}
