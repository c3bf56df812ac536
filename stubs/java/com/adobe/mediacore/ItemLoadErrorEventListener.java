// Stand-in for Adobe media-core's ItemLoadErrorEventListener (com.adobe.mediacore.ItemLoadErrorEventListener): a player event listener.
package com.adobe.mediacore;

public interface ItemLoadErrorEventListener extends EventListener {
    void onLoadError(MediaPlayerItemLoaderErrorEvent event);
}
