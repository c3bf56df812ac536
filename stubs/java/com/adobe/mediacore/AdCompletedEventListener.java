// Stand-in for Adobe media-core's AdCompletedEventListener (com.adobe.mediacore.AdCompletedEventListener): a player event listener.
package com.adobe.mediacore;

public interface AdCompletedEventListener extends EventListener {
    void onAdCompleted(AdPlaybackEvent event);
}
