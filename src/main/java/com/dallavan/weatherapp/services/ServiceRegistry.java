package com.dallavan.weatherapp.services;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The WeatherService callbacks by key ("WeatherFragment_<tab>", "WLockScreenActivity"). The
 * service reads it from its worker thread.
 */
public class ServiceRegistry {
    private static final ServiceRegistry instance = new ServiceRegistry();

    private final Map<String, WeatherService.WeatherCallback> callbacks = new ConcurrentHashMap<>();

    public static ServiceRegistry getInstance() {
        return instance;
    }

    public void register(WeatherService.WeatherCallback callback, String key) {
        callbacks.put(key, callback);
    }

    public void unregister(String key) {
        callbacks.remove(key);
    }

    public WeatherService.WeatherCallback get(String key) {
        return callbacks.get(key);
    }
}
