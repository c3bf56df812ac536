// Stand-in for Adobe media-core's TimedEventEventListener (com.adobe.mediacore.TimedEventEventListener): a player event listener.
package com.adobe.mediacore;

public interface TimedEventEventListener extends EventListener {
    void onTimedEvent(TimedEventEvent event);
}
