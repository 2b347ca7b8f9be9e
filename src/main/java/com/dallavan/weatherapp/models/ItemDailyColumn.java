/*
 * Holds one chart column: its index, day label and minimum and maximum temperatures given at
 * construction, plus an x position and two y positions set later through setters.
 */
package com.dallavan.weatherapp.models;

/**
 * One column of DailyChart: temperatures in the shown unit, and the pixel positions the chart
 * computes for it.
 */
public class ItemDailyColumn {
    private int position;
    private int minTemp;
    private int maxTemp;
    private String day;
    /**
     * x, minY and maxY stay 0 until set, so a column drawn before its positions are computed sits
     * at pixel 0.
     */
    private int x;
    private int minY;
    private int maxY;

    public ItemDailyColumn(int position, int minTemp, int maxTemp, String day) {
        this.position = position;
        this.minTemp = minTemp;
        this.maxTemp = maxTemp;
        this.day = day;
    }

    public int getMinTemp() {
        return minTemp;
    }

    public void setMinTemp(int minTemp) {
        this.minTemp = minTemp;
    }

    public int getMaxTemp() {
        return maxTemp;
    }

    public void setMaxTemp(int maxTemp) {
        this.maxTemp = maxTemp;
    }

    public String getDay() {
        return day;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getMinY() {
        return minY;
    }

    public void setMinY(int minY) {
        this.minY = minY;
    }

    public int getMaxY() {
        return maxY;
    }

    public void setMaxY(int maxY) {
        this.maxY = maxY;
    }
}
