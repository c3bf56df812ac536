// Stand-in for Adobe media-core's AdBreakCompletedEventListener (com.adobe.mediacore.AdBreakCompletedEventListener): a player event listener.
package com.adobe.mediacore;

public interface AdBreakCompletedEventListener extends EventListener {
    void onAdBreakCompleted(AdBreakPlaybackEvent event);
}
