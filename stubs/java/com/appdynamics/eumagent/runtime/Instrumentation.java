// Stand-in for the AppDynamics mobile agent runtime (com.appdynamics.eumagent.runtime.Instrumentation): no agent, no collector;
// it keeps the user data and breadcrumbs it is given and writes reports to the log.
package com.appdynamics.eumagent.runtime;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Instrumentation {

    private static final String TAG = "Instrumentation";

    private static final Map<String, String> userData = new HashMap<>();
    private static final List<String> breadcrumbs = new ArrayList<>();

    private Instrumentation() {
    }

    public static synchronized void start(AgentConfiguration agentConfiguration) {
        Log.i(TAG, "Agent started for app key " + agentConfiguration.getAppKey()
                + " in " + agentConfiguration.getContext().getPackageName());
    }

    public static synchronized void setUserData(String key, String value) {
        // A null value removes the key.
        if (value == null) {
            userData.remove(key);
        } else {
            userData.put(key, value);
        }
    }

    public static synchronized void reportError(Throwable throwable, int severity) {
        Log.w(TAG, "Error reported (severity " + severity + ") with user data " + userData
                + " after " + breadcrumbs.size() + " breadcrumbs", throwable);
    }

    public static synchronized void leaveBreadcrumb(String breadcrumb) {
        breadcrumbs.add(breadcrumb);
    }
}
