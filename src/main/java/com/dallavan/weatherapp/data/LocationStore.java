/*
 * Reads and writes the saved locations as one JSON string in SettingsStore. Each method decodes
 * the whole list, works on that copy and, for writes, encodes it back in full; nothing is cached,
 * so a returned list is the caller's to change. The synchronized methods keep one
 * read-modify-write from interleaving with another on the same instance.
 */
package com.dallavan.weatherapp.data;

import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.dallavan.weatherapp.utils.Logger;
import com.dallavan.weatherapp.utils.SettingsStore;
import com.weatherteam.weather.forecast.radar.widgets.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The saved locations, kept as a JSON array under "locations". Index 0 is the device's current
 * location and is always there; the places the user added follow in order. Every call reads the
 * store afresh, so all callers see the same list.
 */
public class LocationStore {
    private static final String KEY_LOCATIONS = "locations";

    public synchronized ArrayList<ItemWeatherLocation> getLocations() {
        ArrayList<ItemWeatherLocation> locations = new ArrayList<>();
        String json = SettingsStore.getInstance().getString(KEY_LOCATIONS, null);
        if (json != null) {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    // Fields absent from an object read back as a null name or time zone and NaN
                    // coordinates, which is how a location without a fix comes back after save
                    // leaves its coordinates out.
                    locations.add(new ItemWeatherLocation(item.optString("name", null),
                            item.optDouble("lat", Double.NaN),
                            item.optDouble("lon", Double.NaN),
                            item.optString("tz", null)));
                }
            } catch (JSONException e) {
                Logger.log("LocationStore", "bad locations json: " + e.getMessage());
                locations.clear();
            }
        }
        // This also covers a missing key, unparsable JSON and an empty stored array, so the
        // returned list always has an index 0.
        if (locations.isEmpty()) {
            String name = SettingsStore.getInstance().getContext().getString(R.string.current_location_name);
            locations.add(new ItemWeatherLocation(name, Double.NaN, Double.NaN, null));
        }
        return locations;
    }

    public ItemWeatherLocation getLocation(int index) {
        // Decodes the whole list to return one entry; an index past the end throws.
        return getLocations().get(index);
    }

    public synchronized void setCurrentLocation(ItemWeatherLocation location) {
        ArrayList<ItemWeatherLocation> locations = getLocations();
        // set(0) cannot fail here because getLocations always returns at least one entry.
        locations.set(0, location);
        save(locations);
    }

    public synchronized void saveLocation(ItemWeatherLocation location) {
        ArrayList<ItemWeatherLocation> locations = getLocations();
        // A location equal, by ItemWeatherLocation.equals, to a saved one is skipped without a
        // write.
        if (!locations.contains(location)) {
            locations.add(location);
            save(locations);
        }
    }

    /**
     * Positions index the full list; 0 (the current location) is never removed.
     */
    public synchronized void removeLocations(int[] positions) {
        ArrayList<ItemWeatherLocation> locations = getLocations();
        int[] sorted = positions.clone();
        Arrays.sort(sorted);
        // Removing from the highest index down keeps the lower indices valid: positions {1, 3} on
        // four entries remove 3 and then 1, leaving the old entries 0 and 2. Zero and out-of-range
        // positions are skipped.
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] > 0 && sorted[i] < locations.size()) {
                locations.remove(sorted[i]);
            }
        }
        save(locations);
    }

    private void save(ArrayList<ItemWeatherLocation> locations) {
        JSONArray array = new JSONArray();
        try {
            for (ItemWeatherLocation location : locations) {
                JSONObject item = new JSONObject();
                item.put("name", location.getName());
                if (location.hasCoordinates()) {
                    item.put("lat", location.getLatitude());
                    item.put("lon", location.getLongitude());
                }
                item.put("tz", location.getTimeZone());
                array.put(item);
            }
        } catch (JSONException e) {
            Logger.log("LocationStore", "cannot save locations: " + e.getMessage());
            // On failure nothing is written, so the stored list stays as it was.
            return;
        }
        SettingsStore.getInstance().putString(KEY_LOCATIONS, array.toString());
    }
}
