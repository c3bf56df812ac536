// Stand-in for Adobe media-core's SizeAvailableEventListener (com.adobe.mediacore.SizeAvailableEventListener): a player event listener.
package com.adobe.mediacore;

public interface SizeAvailableEventListener extends EventListener {
    void onSizeAvailable(SizeAvailableEvent event);
}
