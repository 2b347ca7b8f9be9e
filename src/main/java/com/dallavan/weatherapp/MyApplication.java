/*
 * Sets up process-wide state before any activity runs. The shared SettingsStore is initialized
 * here so that SettingsStore.getInstance works throughout the app, and the analytics instance is
 * kept so that getTracker can later build a single tracker.
 */
package com.dallavan.weatherapp;

import android.app.Application;

import com.dallavan.weatherapp.utils.SettingsStore;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.weatherteam.weather.forecast.radar.widgets.R;

public class MyApplication extends Application {

    private static Tracker tracker;

    private static GoogleAnalytics analytics;

    @Override
    public void onCreate() {
        super.onCreate();
        SettingsStore.init(getApplicationContext(), true);

        try {
            analytics = GoogleAnalytics.getInstance(this);
        } catch (Exception e) {

        }
    }

    /**
     * Synchronized, so concurrent first calls build only one tracker, which every caller then
     * shares through the static field.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = analytics.newTracker(R.xml.global_tracker);
            tracker.e(true);
        }
        return tracker;
    }
}
