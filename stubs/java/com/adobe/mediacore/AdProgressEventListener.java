// Stand-in for Adobe media-core's AdProgressEventListener (com.adobe.mediacore.AdProgressEventListener): a player event listener.
package com.adobe.mediacore;

public interface AdProgressEventListener extends EventListener {
    void onAdProgress(AdPlaybackEvent event);
}
