/*
 * Copies the three unit switches from SettingsStore into the shared WeatherUtils.config. Each
 * defaults to true (Celsius, km/h, 24-hour) when never stored, and SettingsStore.init must have
 * run first.
 */
package com.dallavan.weatherapp.utils;

import android.content.Context;

/**
 * Loads the stored unit options into WeatherUtils.config.
 */
public class AppSetup {
    private static final String[] OPTION_KEYS = new String[]{"EXTRA_OPTION_TEMPERATURE",
            "EXTRA_OPTION_DISTANCE", "EXTRA_OPTION_TIME_FORMAT"};

    public static void init(Context context) {
        SettingsStore settings = SettingsStore.getInstance();
        for (String key : OPTION_KEYS) {
            WeatherUtils.saveOption(key, settings.getBoolean(key, true));
        }
    }
}
