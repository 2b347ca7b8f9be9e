/*
 * Builds the ad-free package id by adding ".pro" to this app's id and opens its store listing.
 * WeatherUtils.openStore falls back to the web page when no store app handles the market link.
 */
package com.dallavan.weatherapp.utils;

import android.content.Context;

import com.dallavan.weatherapp.BuildConfig;

/**
 * Opens the store page of the ad-free edition.
 */
public class ProVersionHelper {

    public static void openProVersion(Context context) {
        String proId = BuildConfig.APPLICATION_ID + ".pro";
        WeatherUtils.openStore(context, "market://details?id=" + proId,
                "https://play.google.com/store/apps/details?id=" + proId);
    }
}
