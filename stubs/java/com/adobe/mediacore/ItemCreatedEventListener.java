// Stand-in for Adobe media-core's ItemCreatedEventListener (com.adobe.mediacore.ItemCreatedEventListener): a player event listener.
package com.adobe.mediacore;

public interface ItemCreatedEventListener extends EventListener {
    void onItemCreated(MediaPlayerItemEvent event);
}
