// Stand-in for Adobe media-core's AudioUpdatedEventListener (com.adobe.mediacore.AudioUpdatedEventListener): a player event listener.
package com.adobe.mediacore;

public interface AudioUpdatedEventListener extends EventListener {
    void onAudioUpdated(MediaPlayerItemEvent event);
}
