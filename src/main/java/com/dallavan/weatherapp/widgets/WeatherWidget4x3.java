package com.dallavan.weatherapp.widgets;

import com.weatherteam.weather.forecast.radar.widgets.R;

/**
 * Current weather, details and five hours.
 */
public class WeatherWidget4x3 extends BaseWeatherWidget {
    public WeatherWidget4x3() {
        super(R.layout.weather_widget_4x3, DETAILS | HOURLY);
    }
}
