/*
 * Turns the string maps built from a weather response into screen text and list items. mapViews
 * and bindValues pair keys with TextViews and set their text, while toHourlyItems and toDailyItems
 * build adapter items, with hourly times and temperatures formatted by the current
 * WeatherUtils.config.
 */
package com.dallavan.weatherapp.utils;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dallavan.weatherapp.models.ItemDaily;
import com.dallavan.weatherapp.models.ItemHourly;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Binds the weather maps WeatherService delivers to views and list items.
 */
public class DataBinder {

    /**
     * Pairs keys[i] with views[i]. The given map is left as it is; callers putAll the result.
     */
    public static HashMap<String, TextView> mapViews(HashMap<String, TextView> views, String[] keys, TextView[] textViews) {
        HashMap<String, TextView> mapped = new HashMap<>();
        // Stops at the shorter array, so extra keys or views are ignored; a repeated key keeps the
        // later view.
        for (int i = 0; i < keys.length && i < textViews.length; i++) {
            mapped.put(keys[i], textViews[i]);
        }
        return mapped;
    }

    public static void bindValues(HashMap<String, TextView> views, HashMap<String, String> values) {
        for (Map.Entry<String, TextView> entry : views.entrySet()) {
            String value = values.get(entry.getKey());
            // A key with no value, or with no view, is skipped, and that view keeps its previous
            // text.
            if (entry.getValue() != null && value != null) {
                entry.getValue().setText(value);
            }
        }
    }

    public static ArrayList<ItemHourly> toHourlyItems(List<HashMap<String, String>> hourly) {
        ArrayList<ItemHourly> items = new ArrayList<>();
        for (HashMap<String, String> hour : hourly) {
            // temp_c must be an integer string, or Integer.parseInt throws NumberFormatException.
            // E.g. "20" with Fahrenheit chosen gives "68°".
            String temp = WeatherUtils.formatTemp(Integer.parseInt(hour.get("temp_c")));
            items.add(new ItemHourly(WeatherUtils.formatClock(hour.get("time")), temp, hour.get("icon_url"), hour.get("condition")));
        }
        return items;
    }

    public static ArrayList<ItemDaily> toDailyItems(List<HashMap<String, String>> daily) {
        ArrayList<ItemDaily> items = new ArrayList<>();
        for (HashMap<String, String> day : daily) {
            // Daily temperatures stay raw °C strings here; they are converted later in
            // WeatherUtils.formatTempRange.
            items.add(new ItemDaily(day.get("day"), day.get("temp_max"), day.get("temp_min"),
                    day.get("icon_url"), day.get("condition")));
        }
        return items;
    }

    public static void bindMoreButton(Context context, TextView button, View.OnClickListener listener) {
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(listener);
    }
}
