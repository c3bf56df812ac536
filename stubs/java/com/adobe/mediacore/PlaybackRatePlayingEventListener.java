// Stand-in for Adobe media-core's PlaybackRatePlayingEventListener (com.adobe.mediacore.PlaybackRatePlayingEventListener): a player event listener.
package com.adobe.mediacore;

public interface PlaybackRatePlayingEventListener extends EventListener {
    void onRatePlaying(PlaybackRateEvent event);
}
