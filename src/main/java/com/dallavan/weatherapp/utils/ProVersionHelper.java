package com.dallavan.weatherapp.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dallavan.weatherapp.BuildConfig;

/**
 * Opens the store page of the ad-free edition.
 */
public class ProVersionHelper {

    public static void openProVersion(Context context) {
        String proId = BuildConfig.APPLICATION_ID + ".pro";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + proId));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + proId));
            context.startActivity(intent);
        }
    }
}
