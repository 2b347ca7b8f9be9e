package com.dallavan.weatherapp.widgets;

import com.weatherteam.weather.forecast.radar.widgets.R;

/**
 * One row: place, icon, temperature, condition.
 */
public class WeatherWidget4x1 extends BaseWeatherWidget {
    public WeatherWidget4x1() {
        super(R.layout.weather_widget_4x1, 0);
    }
}
