package com.dallavan.weatherapp.widgets;

import com.weatherteam.weather.forecast.radar.widgets.R;

/**
 * Current weather, details, five hours and five days.
 */
public class WeatherWidget4x4 extends BaseWeatherWidget {
    public WeatherWidget4x4() {
        super(R.layout.weather_widget_4x4, DETAILS | HOURLY | DAILY);
    }
}
