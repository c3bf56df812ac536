// Stand-in for an Urban Airship push (com.urbanairship.push.PushMessage): the push's extras, of which the app reads the
// alert text.
package com.urbanairship.push;

import android.os.Bundle;

public class PushMessage {

    private static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";

    private final Bundle pushBundle;

    public PushMessage(Bundle pushBundle) {
        this.pushBundle = pushBundle != null ? new Bundle(pushBundle) : new Bundle();
    }

    public String getAlert() {
        return pushBundle.getString(EXTRA_ALERT);
    }

    Bundle getPushBundle() {
        return new Bundle(pushBundle);
    }
}
