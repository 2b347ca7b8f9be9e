package com.dallavan.weatherapp.widgets;

import com.weatherteam.weather.forecast.radar.widgets.R;

/**
 * Current weather with today's range, wind and humidity.
 */
public class WeatherWidget4x2 extends BaseWeatherWidget {
    public WeatherWidget4x2() {
        super(R.layout.weather_widget_4x2, DETAILS);
    }
}
