// Stand-in for the Virtuoso download SDK's client type IBackplane: the device registration the
// SDK keeps with its backplane server.
package com.briridor.virtuososdk.client;

import java.net.URL;

public interface IBackplane {

    interface IBackplaneDevicesObserver {
        void backplaneDevicesComplete(IBackplaneDevice[] devices);
    }

    interface IBackplaneSettings {
        URL getURL();

        /** Seconds; Long.MAX_VALUE when not set. */
        long getExpiryAfterPlay();

        /** Seconds; Long.MAX_VALUE when not set. */
        long getExpiryAfterDownload();
    }

    IBackplaneSettings getSettings();

    void unregister() throws BackplaneException;

    void getDevices(IBackplaneDevicesObserver observer) throws BackplaneException;

    void unregisterDevice(IBackplaneDevice device) throws BackplaneException;
}
