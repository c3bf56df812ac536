// Stand-in for Adobe media-core's PlayStartEventListener (com.adobe.mediacore.PlayStartEventListener): a player event listener.
package com.adobe.mediacore;

public interface PlayStartEventListener extends EventListener {
    void onPlayStart();
}
