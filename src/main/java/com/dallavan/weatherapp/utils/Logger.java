/*
 * Thin wrappers over Log.d that use the "WeatherApp" tag unless the caller gives one.
 */
package com.dallavan.weatherapp.utils;

import android.util.Log;

public class Logger {
    private static final String TAG = "WeatherApp";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
