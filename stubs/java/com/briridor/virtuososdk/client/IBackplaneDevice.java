// Stand-in for the Virtuoso download SDK's client type IBackplaneDevice: a device registered to
// the user on the backplane.
package com.briridor.virtuososdk.client;

public interface IBackplaneDevice {
    String externalId();
}
