// Stand-in for Adobe media-core's MediaPlayerItemConfig (com.adobe.mediacore.MediaPlayerItemConfig): how an item is
// to be loaded.
package com.adobe.mediacore;

import android.content.Context;

import com.adobe.mediacore.system.NetworkConfiguration;

public class MediaPlayerItemConfig {

    private NetworkConfiguration networkConfiguration = new NetworkConfiguration();

    public MediaPlayerItemConfig(Context context) {
    }

    public NetworkConfiguration getNetworkConfiguration() {
        return networkConfiguration;
    }

    public void setNetworkConfiguration(NetworkConfiguration networkConfiguration) {
        this.networkConfiguration = networkConfiguration;
    }
}
