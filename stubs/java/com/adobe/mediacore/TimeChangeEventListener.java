// Stand-in for Adobe media-core's TimeChangeEventListener (com.adobe.mediacore.TimeChangeEventListener): a player event listener.
package com.adobe.mediacore;

public interface TimeChangeEventListener extends EventListener {
    void onTimeChanged(TimeChangeEvent event);
}
