// Stand-in for Adobe media-core's BufferPreparedEventListener (com.adobe.mediacore.BufferPreparedEventListener): a player event listener.
package com.adobe.mediacore;

public interface BufferPreparedEventListener extends EventListener {
    void onBufferPrepared();
}
