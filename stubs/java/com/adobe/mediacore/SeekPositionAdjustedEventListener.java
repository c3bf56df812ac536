// Stand-in for Adobe media-core's SeekPositionAdjustedEventListener (com.adobe.mediacore.SeekPositionAdjustedEventListener): a player event listener.
package com.adobe.mediacore;

public interface SeekPositionAdjustedEventListener extends EventListener {
    void onPositionAdjusted(SeekEvent event);
}
