// Stand-in for Adobe media-core's PlaybackRangeUpdatedEventListener (com.adobe.mediacore.PlaybackRangeUpdatedEventListener): a player event listener.
package com.adobe.mediacore;

public interface PlaybackRangeUpdatedEventListener extends EventListener {
    void onPlaybackRangeUpdated(MediaPlayerItemEvent event);
}
