// Stand-in for Adobe media-core's TimelineUpdatedEventListener (com.adobe.mediacore.TimelineUpdatedEventListener): a player event listener.
package com.adobe.mediacore;

public interface TimelineUpdatedEventListener extends EventListener {
    void onTimelineUpdated(TimelineEvent event);
}
