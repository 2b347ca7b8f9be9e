/*
 * Widget provider that passes its own layout and the single HOURLY flag to the base class
 * constructor.
 */
package com.dallavan.weatherapp.widgets;

import com.weatherteam.weather.forecast.radar.widgets.R;

/**
 * Current weather and five hours.
 */
public class WeatherWidgetHourly extends BaseWeatherWidget {
    public WeatherWidgetHourly() {
        super(R.layout.weather_widget_hourly, HOURLY);
    }
}
