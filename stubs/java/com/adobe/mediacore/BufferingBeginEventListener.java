// Stand-in for Adobe media-core's BufferingBeginEventListener (com.adobe.mediacore.BufferingBeginEventListener): a player event listener.
package com.adobe.mediacore;

public interface BufferingBeginEventListener extends EventListener {
    void onBufferingBegin(BufferEvent event);
}
