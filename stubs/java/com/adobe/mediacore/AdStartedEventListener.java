// Stand-in for Adobe media-core's AdStartedEventListener (com.adobe.mediacore.AdStartedEventListener): a player event listener.
package com.adobe.mediacore;

public interface AdStartedEventListener extends EventListener {
    void onAdStarted(AdPlaybackEvent event);
}
