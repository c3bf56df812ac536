// Stand-in for Adobe media-core's SeekEndEventListener (com.adobe.mediacore.SeekEndEventListener): a player event listener.
package com.adobe.mediacore;

public interface SeekEndEventListener extends EventListener {
    void onSeekEnd(SeekEvent event);
}
