// Stand-in for Adobe media-core's MainManifestUpdatedEventListener (com.adobe.mediacore.MainManifestUpdatedEventListener): a player event listener.
package com.adobe.mediacore;

public interface MainManifestUpdatedEventListener extends EventListener {
    void onMainManifestUpdated(MediaPlayerItemEvent event);
}
