package com.dallavan.weatherapp;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
  public static final class Permission {
    /**
     * Prefixed with the application id, matching BuildConfig.APPLICATION_ID.
     */
    public static final String c2dMessagePermission = "com.weatherteam.weather.forecast.radar.widgets.permission.C2D_MESSAGE";
  }
}
