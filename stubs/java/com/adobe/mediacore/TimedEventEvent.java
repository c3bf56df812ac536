// Stand-in for Adobe media-core's TimedEventEvent (com.adobe.mediacore.TimedEventEvent): a timed event in the stream.
package com.adobe.mediacore;

public class TimedEventEvent {

    private final String description;

    public TimedEventEvent(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
