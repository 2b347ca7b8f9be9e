/*
 * Widget provider that passes its own layout and only the DAILY flag to the base class
 * constructor.
 */
package com.dallavan.weatherapp.widgets;

import com.weatherteam.weather.forecast.radar.widgets.R;

/**
 * Current weather and five days.
 */
public class WeatherWidgetDaily extends BaseWeatherWidget {
    public WeatherWidgetDaily() {
        super(R.layout.weather_widget_daily, DAILY);
    }
}
