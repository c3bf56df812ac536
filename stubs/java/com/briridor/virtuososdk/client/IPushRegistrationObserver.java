// Stand-in for the Virtuoso download SDK's client type IPushRegistrationObserver.
package com.briridor.virtuososdk.client;

public interface IPushRegistrationObserver {
    void onServiceAvailabilityResponse(int pushService, int status);
}
