package com.dallavan.weatherapp.utils;

import android.util.SparseArray;

/**
 * The current-weather icon url last shown on each tab, keyed by tab index.
 */
public class IconCache {
    public static final SparseArray<String> iconUrls = new SparseArray<>();
}
