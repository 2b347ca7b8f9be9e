/*
 * Formats the current moment as an "HH:mm" time and a short weekday-month-day date, in the device
 * zone or in a named one.
 */
package com.dallavan.weatherapp.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeUtils {
    private static final String TIME_PATTERN = "HH:mm";
    private static final String DATE_PATTERN = "EEE, MMM d";

    public static String getCurrentTime() {
        // Locale.US keeps the time digits Western, while the date uses the device locale for day
        // and month names.
        return new SimpleDateFormat(TIME_PATTERN, Locale.US).format(new Date());
    }

    public static String getCurrentDate() {
        return new SimpleDateFormat(DATE_PATTERN, Locale.getDefault()).format(new Date());
    }

    /**
     * Date and "HH:mm" time now in the given zone (the device's zone when null).
     */
    public static String[] getDateTime(String timeZoneId) {
        // An unknown zone id does not fail, because TimeZone.getTimeZone falls back to GMT.
        TimeZone zone = timeZoneId == null ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZoneId);
        Date now = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN, Locale.getDefault());
        dateFormat.setTimeZone(zone);
        SimpleDateFormat timeFormat = new SimpleDateFormat(TIME_PATTERN, Locale.US);
        timeFormat.setTimeZone(zone);
        // Index 0 is the date and index 1 the time.
        return new String[]{dateFormat.format(now), timeFormat.format(now)};
    }
}
