// Stand-in for Adobe media-core's LoadInformationEventListener (com.adobe.mediacore.LoadInformationEventListener): a player event listener.
package com.adobe.mediacore;

public interface LoadInformationEventListener extends EventListener {
    void onLoadInformation(LoadInformationEvent event);
}
