// Stand-in for Adobe media-core's AdBreakSkippedEventListener (com.adobe.mediacore.AdBreakSkippedEventListener): a player event listener.
package com.adobe.mediacore;

public interface AdBreakSkippedEventListener extends EventListener {
    void onAdBreakSkipped(AdBreakPlaybackEvent event);
}
