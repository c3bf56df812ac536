// Stand-in for Urban Airship's entry point (com.urbanairship.UAirship): no Airship server; take-off makes the shared
// instance with its push manager and hands it to the app's callback.
package com.urbanairship;

import android.app.Application;

import com.urbanairship.push.PushManager;

public class UAirship {

    private static UAirship shared;

    private final PushManager pushManager;

    private UAirship(Application application) {
        this.pushManager = new PushManager(application);
    }

    public static void takeOff(Application application, OnReadyCallback readyCallback) {
        synchronized (UAirship.class) {
            if (shared == null) {
                shared = new UAirship(application);
            }
        }
        if (readyCallback != null) {
            readyCallback.onAirshipReady(shared);
        }
    }

    public static UAirship shared() {
        synchronized (UAirship.class) {
            if (shared == null) {
                throw new IllegalStateException("UAirship.takeOff must be called first");
            }
            return shared;
        }
    }

    public PushManager getPushManager() {
        return pushManager;
    }

    public interface OnReadyCallback {
        void onAirshipReady(UAirship airship);
    }
}
