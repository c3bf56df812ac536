// Stand-in for Google Analytics (com.google.android.gms.analytics.GoogleAnalytics): no analytics service; hits are
// queued locally and dispatching writes them to the log.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final List<Map<String, String>> localHits = new ArrayList<>();

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** The configuration resource names the tracker; the stand-in keeps its id. */
    public Tracker newTracker(int configResId) {
        return new Tracker(this, configResId);
    }

    public synchronized void dispatchLocalHits() {
        for (Map<String, String> hit : localHits) {
            Log.i("GoogleAnalytics", "Hit dispatched: " + hit);
        }
        localHits.clear();
    }

    synchronized void queue(Map<String, String> hit) {
        localHits.add(hit);
    }
}
