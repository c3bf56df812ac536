// Stand-in for Adobe media-core's TimedMetadataEventListener (com.adobe.mediacore.TimedMetadataEventListener): a player event listener.
package com.adobe.mediacore;

public interface TimedMetadataEventListener extends EventListener {
    void onTimedMetadata(TimedMetadataEvent event);
}
