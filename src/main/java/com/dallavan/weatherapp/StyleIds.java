package com.dallavan.weatherapp;

import com.weatherteam.weather.forecast.radar.widgets.R;

/**
 * Styleable arrays for the custom views, kept here because R lives in the application package.
 * The entries are in ascending id order, as obtainStyledAttributes expects.
 */
public final class StyleIds {

    public static final class Styleable {
        /**
         * 0 fill colour, 1 line colour, 2 icon size, 3 column spacing, 4 text size.
         */
        public static final int[] DailyChart = {
                R.attr.chartFillColor,
                R.attr.chartLineColor,
                R.attr.chartIconSize,
                R.attr.chartColumnSpacing,
                R.attr.chartTextSize
        };
    }
}
