// Stand-in for Adobe media-core's NetworkConfiguration (com.adobe.mediacore.system.NetworkConfiguration): network
// settings of an item. This player plays an offline item the same way, from the URL it is given.
package com.adobe.mediacore.system;

public class NetworkConfiguration {

    private boolean offlinePlayback;

    public void setOfflinePlayback(boolean offlinePlayback) {
        this.offlinePlayback = offlinePlayback;
    }
}
