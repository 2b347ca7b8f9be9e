package com.dallavan.weatherapp.services;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The WeatherService callbacks by key ("WeatherFragment_<tab>", "WLockScreenActivity"), and which
 * of them the service has not fetched for since they registered.
 */
public class ServiceRegistry {
    private static final ServiceRegistry instance = new ServiceRegistry();

    private final Map<String, WeatherService.WeatherCallback> callbacks = new ConcurrentHashMap<>();
    private final Set<String> waiting = new HashSet<>();

    public static ServiceRegistry getInstance() {
        return instance;
    }

    public void register(WeatherService.WeatherCallback callback, String key) {
        callbacks.put(key, callback);
        waiting.add(key);
    }

    public void unregister(String key) {
        callbacks.remove(key);
        waiting.remove(key);
    }

    public void markFetched(String key) {
        waiting.remove(key);
    }

    /**
     * Keys registered and not fetched for since, as a page that resumed before the service was bound.
     */
    public List<String> getWaiting() {
        return new ArrayList<>(waiting);
    }

    public WeatherService.WeatherCallback get(String key) {
        return callbacks.get(key);
    }
}
