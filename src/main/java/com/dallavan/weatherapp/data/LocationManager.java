/*
 * Lazily creates one shared instance that owns one LocationStore, so all callers reach the same
 * store; getInstance is synchronized so concurrent first calls create only one.
 */
package com.dallavan.weatherapp.data;

/**
 * Entry point to the saved locations.
 */
public class LocationManager {
    private static LocationManager instance;

    private final LocationStore locationStore = new LocationStore();

    public static synchronized LocationManager getInstance() {
        if (instance == null) {
            instance = new LocationManager();
        }
        return instance;
    }

    public LocationStore getLocationStore() {
        return locationStore;
    }
}
