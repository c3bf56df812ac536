// Stand-in for Amazon Device Messaging (com.amazon.device.messaging.ADM), a service of Amazon's own devices: it is
// supported only on a device made by Amazon, and no registration ever completes here (no Amazon server).
package com.amazon.device.messaging;

import android.content.Context;
import android.os.Build;
import android.util.Log;

public class ADM {

    private final Context context;

    public ADM(Context context) {
        this.context = context;
    }

    public boolean isSupported() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** The id the Amazon service issued to this app, or null while none was issued. */
    public String getRegistrationId() {
        return null;
    }

    public void startRegister() {
        Log.i("ADM", "Registration requested for " + context.getPackageName() + "; no Amazon messaging service here");
    }
}
