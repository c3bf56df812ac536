// Stand-in for Adobe media-core's ItemLoadCompleteEventListener (com.adobe.mediacore.ItemLoadCompleteEventListener): a player event listener.
package com.adobe.mediacore;

public interface ItemLoadCompleteEventListener extends EventListener {
    void onLoadComplete(MediaPlayerItemEvent event);
}
