// Stand-in for Adobe media-core's PlaybackRateSelectedEventListener (com.adobe.mediacore.PlaybackRateSelectedEventListener): a player event listener.
package com.adobe.mediacore;

public interface PlaybackRateSelectedEventListener extends EventListener {
    void onRateSelected(PlaybackRateEvent event);
}
