/*
 * Each widget kind is a subclass that passes its layout and a bit mask of parts. onUpdate builds
 * one RemoteViews from WeatherService's last stored response and applies it to every placed widget
 * of that kind. updateAll finds the placed widgets of each kind and runs the same path, so the app
 * can refresh widgets after new weather without waiting for a system update. Values come from the
 * maps WeatherService builds, formatted by the current WeatherUtils options, which buildViews
 * reloads first.
 */
package com.dallavan.weatherapp.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.dallavan.weatherapp.MainActivity;
import com.dallavan.weatherapp.models.ItemDaily;
import com.dallavan.weatherapp.models.ItemHourly;
import com.dallavan.weatherapp.services.WeatherService;
import com.dallavan.weatherapp.utils.AppSetup;
import com.dallavan.weatherapp.utils.DataBinder;
import com.dallavan.weatherapp.utils.WeatherUtils;
import com.weatherteam.weather.forecast.radar.widgets.R;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;

/**
 * Home-screen widget showing the current location's last weather. Every layout has the header
 * (place, icon, temperature, condition); the flags name which other parts a layout has.
 */
public abstract class BaseWeatherWidget extends AppWidgetProvider {

    /** Today's max / min and wind / humidity. */
    static final int DETAILS = 1;
    /** Five hourly columns. */
    static final int HOURLY = 2;
    /** Five daily columns. */
    static final int DAILY = 4;
    /** The condition's background picture. */
    static final int BACKGROUND = 8;

    /**
     * Slot ids in display order. The loops fill at most five slots and stop early when there are
     * fewer items, so unfilled slots keep the layout's text.
     */
    private static final int[] HOUR_LABELS = {R.id.widget_hour_label_1, R.id.widget_hour_label_2,
            R.id.widget_hour_label_3, R.id.widget_hour_label_4, R.id.widget_hour_label_5};
    private static final int[] HOUR_TEMPS = {R.id.widget_hour_temp_1, R.id.widget_hour_temp_2,
            R.id.widget_hour_temp_3, R.id.widget_hour_temp_4, R.id.widget_hour_temp_5};
    private static final int[] DAY_LABELS = {R.id.widget_day_label_1, R.id.widget_day_label_2,
            R.id.widget_day_label_3, R.id.widget_day_label_4, R.id.widget_day_label_5};
    private static final int[] DAY_TEMPS = {R.id.widget_day_temp_1, R.id.widget_day_temp_2,
            R.id.widget_day_temp_3, R.id.widget_day_temp_4, R.id.widget_day_temp_5};

    private final int layoutId;
    private final int parts;

    /**
     * parts combines the flags with OR, e.g. HOURLY | BACKGROUND = 10 adds the hourly row and the
     * background picture to the header.
     */
    BaseWeatherWidget(int layoutId, int parts) {
        this.layoutId = layoutId;
        this.parts = parts;
    }

    /**
     * Redraws every placed widget of the eight kinds. Called after location 0's weather loads.
     */
    public static void updateAll(Context context) {
        // A kind missing from this list is not redrawn here. The instances exist only to run
        // onUpdate.
        BaseWeatherWidget[] widgets = {new WeatherWidget4x1(), new WeatherWidget4x2(),
                new WeatherWidgetHourly(), new WeatherWidgetDaily(), new WeatherWidget4x3(),
                new WeatherWidget4x4(), new WeatherWidgetBg1(), new WeatherWidgetBg2()};
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (BaseWeatherWidget widget : widgets) {
            // Placed widgets are found by provider class, so each subclass must be the receiver
            // its widgets were placed with.
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, widget.getClass()));
            // Kinds with no placed widget are skipped, so their views are never built.
            if (ids.length > 0) {
                widget.onUpdate(context, manager, ids);
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // One RemoteViews serves all the ids, since every widget of a kind shows the same weather.
        appWidgetManager.updateAppWidget(appWidgetIds, buildViews(context));
    }

    private RemoteViews buildViews(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
        Intent open = new Intent(context, MainActivity.class);
        // Every widget and kind shares request code 0 and opens MainActivity. FLAG_UPDATE_CURRENT
        // reuses the matching pending intent, and FLAG_IMMUTABLE keeps others from altering it.
        views.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getActivity(context, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        JSONObject weather = WeatherService.getLastWeather();
        if (weather == null) {
            // Before any weather has loaded, only the tap handler is set and the layout's
            // placeholder text stays.
            return views;
        }
        // The process may have been started for this broadcast, before MainActivity loaded the units.
        AppSetup.init(context);
        HashMap<String, String> current = WeatherService.currentMap(weather);
        HashMap<String, String> info = WeatherService.locationInfoMap(weather);
        // One icon name picks both the foreground icon and the background, so both fall back to
        // clear for an unknown condition.
        String iconName = WeatherUtils.getIconName(current.get("icon_url"));

        views.setTextViewText(R.id.widget_location, info.get("tv_location"));
        // The unit letter follows the current option, e.g. a stored "20" with Celsius chosen shows
        // "20°C".
        views.setTextViewText(R.id.widget_temp, current.get("tv_temp") + WeatherUtils.getTemperatureUnit());
        views.setTextViewText(R.id.widget_status, current.get("tv_weather_status"));
        views.setImageViewResource(R.id.widget_icon, WeatherUtils.getIconResource(iconName));

        if ((parts & DETAILS) != 0) {
            views.setTextViewText(R.id.widget_max_min, info.get("tv_temp_max") + " / " + info.get("tv_temp_min"));
            views.setTextViewText(R.id.widget_details, current.get("tv_wind") + "   " + current.get("tv_humidity"));
        }
        if ((parts & BACKGROUND) != 0) {
            views.setImageViewResource(R.id.widget_background, WeatherUtils.getBackgroundResource(iconName));
        }
        if ((parts & HOURLY) != 0) {
            // Hourly items are built fresh on each update, so their times and temperatures follow
            // the options loaded above.
            List<ItemHourly> hours = DataBinder.toHourlyItems(WeatherService.hourlyList(weather));
            for (int i = 0; i < HOUR_LABELS.length && i < hours.size(); i++) {
                views.setTextViewText(HOUR_LABELS[i], hours.get(i).getTime());
                views.setTextViewText(HOUR_TEMPS[i], hours.get(i).getTemp());
            }
        }
        if ((parts & DAILY) != 0) {
            List<ItemDaily> days = DataBinder.toDailyItems(WeatherService.dailyList(weather));
            for (int i = 0; i < DAY_LABELS.length && i < days.size(); i++) {
                ItemDaily day = days.get(i);
                views.setTextViewText(DAY_LABELS[i], day.getDay());
                // formatTempRange parses the raw °C strings, so each day's max and min must be
                // integers.
                views.setTextViewText(DAY_TEMPS[i], WeatherUtils.formatTempRange(day));
            }
        }
        return views;
    }
}
