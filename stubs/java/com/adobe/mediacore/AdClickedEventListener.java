// Stand-in for Adobe media-core's AdClickedEventListener (com.adobe.mediacore.AdClickedEventListener): a player event listener.
package com.adobe.mediacore;

public interface AdClickedEventListener extends EventListener {
    void onAdClicked(AdClickEvent event);
}
