// Stands in for Google Analytics' Tracker (play-services-analytics, not served): logs what it is given.
// e(boolean) is the obfuscated name of a boolean setting the existing code calls.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private static final String TAG = "Analytics";
    private String screenName;

    Tracker() {
    }

    public void e(boolean enabled) {
        Log.d(TAG, "e " + enabled);
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
        Log.d(TAG, "setScreenName " + screenName);
    }

    public void send(Map<String, String> hit) {
        Log.d(TAG, "send " + hit + " screen=" + screenName);
    }
}
