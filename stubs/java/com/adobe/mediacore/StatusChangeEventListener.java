// Stand-in for Adobe media-core's StatusChangeEventListener (com.adobe.mediacore.StatusChangeEventListener): a player event listener.
package com.adobe.mediacore;

public interface StatusChangeEventListener extends EventListener {
    void onStatusChanged(MediaPlayerStatusChangeEvent event);
}
