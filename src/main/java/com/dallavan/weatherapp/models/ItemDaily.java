package com.dallavan.weatherapp.models;

/**
 * One day of the forecast. tempMax and tempMin are raw whole degrees Celsius; the chart and
 * adapters convert them.
 */
public class ItemDaily {
    private String day;
    private String tempMax;
    private String tempMin;
    private String iconUrl;
    private String condition;

    public ItemDaily(String day, String tempMax, String tempMin, String iconUrl, String condition) {
        this.day = day;
        this.tempMax = tempMax;
        this.tempMin = tempMin;
        this.iconUrl = iconUrl;
        this.condition = condition;
    }

    public String getDay() {
        return day;
    }

    public String getTempMax() {
        return tempMax;
    }

    public String getTempMin() {
        return tempMin;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getCondition() {
        return condition;
    }
}
