// Stand-in for Adobe media-core's AdBreakStartedEventListener (com.adobe.mediacore.AdBreakStartedEventListener): a player event listener.
package com.adobe.mediacore;

public interface AdBreakStartedEventListener extends EventListener {
    void onAdBreakStarted(AdBreakPlaybackEvent event);
}
