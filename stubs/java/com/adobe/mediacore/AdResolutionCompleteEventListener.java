// Stand-in for Adobe media-core's AdResolutionCompleteEventListener (com.adobe.mediacore.AdResolutionCompleteEventListener): a player event listener.
package com.adobe.mediacore;

public interface AdResolutionCompleteEventListener extends EventListener {
    void onAdResolutionComplete();
}
