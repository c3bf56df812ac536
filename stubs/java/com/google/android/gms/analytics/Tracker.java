// Stand-in for a Google Analytics tracker (com.google.android.gms.analytics.Tracker): stamps each hit with the tracker
// and the current screen, and queues it in GoogleAnalytics.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final GoogleAnalytics analytics;
    private final int configResId;
    private String screenName;

    Tracker(GoogleAnalytics analytics, int configResId) {
        this.analytics = analytics;
        this.configResId = configResId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put("&tid", String.valueOf(configResId));
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        analytics.queue(hit);
    }
}
