/*
 * Process-wide wrapper over one SharedPreferences file. init creates the single instance,
 * getInstance hands it out, and the typed getters and setters read and write it. init must run
 * before any getInstance caller, because until then getInstance returns null; calling init again
 * replaces the instance.
 */
package com.dallavan.weatherapp.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * App settings in SharedPreferences. init(context, true) uses the default preferences file,
 * false a private "settings" file.
 */
public class SettingsStore {
    /**
     * Written only by init. Both accessors are synchronized, so a new instance is seen by other
     * threads.
     */
    private static SettingsStore instance;

    private final Context context;
    private final SharedPreferences preferences;

    private SettingsStore(Context context, boolean useDefaultPreferences) {
        // Holding the application context means an activity passed in is not kept alive by this
        // singleton.
        this.context = context.getApplicationContext();
        if (useDefaultPreferences) {
            preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        } else {
            preferences = this.context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        }
    }

    public static synchronized void init(Context context, boolean useDefaultPreferences) {
        instance = new SettingsStore(context, useDefaultPreferences);
    }

    public static synchronized SettingsStore getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    /**
     * The store keeps listeners weakly, so the caller holds on to its listener.
     */
    public void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // Listeners fire on the main thread after a put through this store or any other editor of
        // the same file.
        preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        preferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    public boolean getBoolean(String key, boolean defValue) {
        // SharedPreferences throws ClassCastException if the key holds a value of another type.
        return preferences.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // following get already sees the new value.
        preferences.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
