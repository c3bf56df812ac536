// Stand-in for Adobe media-core's BufferingEndEventListener (com.adobe.mediacore.BufferingEndEventListener): a player event listener.
package com.adobe.mediacore;

public interface BufferingEndEventListener extends EventListener {
    void onBufferingEnd(BufferEvent event);
}
