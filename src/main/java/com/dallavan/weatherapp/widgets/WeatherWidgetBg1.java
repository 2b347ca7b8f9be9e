package com.dallavan.weatherapp.widgets;

import com.weatherteam.weather.forecast.radar.widgets.R;

/**
 * The one-row widget over the condition's background.
 */
public class WeatherWidgetBg1 extends BaseWeatherWidget {
    public WeatherWidgetBg1() {
        super(R.layout.weather_widget_bg_1, BACKGROUND);
    }
}
