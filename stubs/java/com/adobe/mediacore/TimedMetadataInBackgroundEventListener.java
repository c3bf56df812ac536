// Stand-in for Adobe media-core's TimedMetadataInBackgroundEventListener (com.adobe.mediacore.TimedMetadataInBackgroundEventListener): a player event listener.
package com.adobe.mediacore;

public interface TimedMetadataInBackgroundEventListener extends EventListener {
    void onTimedMetadata(TimedMetadataEvent event);
}
