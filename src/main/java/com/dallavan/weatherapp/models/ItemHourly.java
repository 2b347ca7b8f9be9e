package com.dallavan.weatherapp.models;

/**
 * One hour of the forecast as shown: time in the chosen clock format, temperature in the chosen
 * unit.
 */
public class ItemHourly {
    private String time;
    private String temp;
    private String iconUrl;
    private String condition;

    public ItemHourly(String time, String temp, String iconUrl, String condition) {
        this.time = time;
        this.temp = temp;
        this.iconUrl = iconUrl;
        this.condition = condition;
    }

    public String getTime() {
        return time;
    }

    public String getTemp() {
        return temp;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getCondition() {
        return condition;
    }
}
