// Stands in for Google Analytics' GoogleAnalytics (play-services-analytics, not served):
// hands out trackers that only log what they are given.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(int configResId) {
        Log.d("Analytics", "newTracker " + configResId);
        return new Tracker();
    }
}
