// Stand-in for Adobe media-core's SeekBeginEventListener (com.adobe.mediacore.SeekBeginEventListener): a player event listener.
package com.adobe.mediacore;

public interface SeekBeginEventListener extends EventListener {
    void onSeekBegin(SeekEvent event);
}
