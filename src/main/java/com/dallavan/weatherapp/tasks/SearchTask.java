/*
 * Runs a place-name search off the main thread. doInBackground builds the search URL from the
 * server base, fetches it with WeatherUtils.httpGet and turns the JSON array into locations.
 * onPostExecute then hands the list to the callback on the main thread. setCallback returns the
 * task so it can be chained before execute(); with no callback the result is dropped.
 */
package com.dallavan.weatherapp.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.dallavan.weatherapp.utils.Logger;
import com.dallavan.weatherapp.utils.WeatherUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Looks places up on the weather server by name. An error gives an empty list.
 */
public class SearchTask extends AsyncTask<String, Void, ArrayList<ItemWeatherLocation>> {
    private SearchLocationCallback callback;

    public interface SearchLocationCallback {
        void onSuggestionsLoaded(ArrayList<ItemWeatherLocation> locations);
    }

    public SearchTask(Context context) {
    }

    public SearchTask setCallback(SearchLocationCallback callback) {
        this.callback = callback;
        return this;
    }

    @Override
    protected ArrayList<ItemWeatherLocation> doInBackground(String... keywords) {
        ArrayList<ItemWeatherLocation> results = new ArrayList<>();
        try {
            // Only the first keyword is used. It is URL-encoded so spaces and symbols survive,
            // e.g. "New York" becomes "New+York". The server base must end with a separator,
            // because "search?q=" is appended to it directly.
            String url = WeatherUtils.getServerUrl() + "search?q=" + URLEncoder.encode(keywords[0], "UTF-8");
            JSONArray places = new JSONArray(WeatherUtils.httpGet(url));
            for (int i = 0; i < places.length(); i++) {
                JSONObject place = places.getJSONObject(i);
                // name, lat and lon are required, and a missing one throws into the catch below.
                // tz is optional and becomes null, which DateTimeUtils.getDateTime treats as the
                // device zone.
                results.add(new ItemWeatherLocation(place.getString("name"), place.getDouble("lat"),
                        place.getDouble("lon"), place.optString("tz", null)));
            }
        } catch (Exception e) {
            Logger.log("SearchTask", "search failed: " + e);
            // Clearing drops any places parsed before the failure, so a partly bad response gives
            // an empty list rather than a partial one.
            results.clear();
        }
        return results;
    }

    @Override
    protected void onPostExecute(ArrayList<ItemWeatherLocation> results) {
        if (callback != null) {
            callback.onSuggestionsLoaded(results);
        }
    }
}
