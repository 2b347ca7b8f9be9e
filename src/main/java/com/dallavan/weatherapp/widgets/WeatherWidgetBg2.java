package com.dallavan.weatherapp.widgets;

import com.weatherteam.weather.forecast.radar.widgets.R;

/**
 * Current weather with details over the condition's background.
 */
public class WeatherWidgetBg2 extends BaseWeatherWidget {
    public WeatherWidgetBg2() {
        super(R.layout.weather_widget_bg_2, DETAILS | BACKGROUND);
    }
}
