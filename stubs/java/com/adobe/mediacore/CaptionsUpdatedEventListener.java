// Stand-in for Adobe media-core's CaptionsUpdatedEventListener (com.adobe.mediacore.CaptionsUpdatedEventListener): a player event listener.
package com.adobe.mediacore;

public interface CaptionsUpdatedEventListener extends EventListener {
    void onCaptionsUpdated(MediaPlayerItemEvent event);
}
