/*
 * Runs as a bound and started Android service that fetches weather JSON for a place on a single
 * worker thread. It turns the response into string maps and lists and posts them to the main
 * thread, for the callback stored in ServiceRegistry under a key. Pages call loadWeather and
 * requestWeather; location updates and the lock screen arrive as onStartCommand actions. Each
 * fetch marks its key as served, runs the request, delivers the data, and posts onRefreshComplete
 * behind it. For tab 0 the response also renames location 0, is saved as the last weather, and
 * refreshes the widgets and the notification. A screen-off receiver opens the lock screen when
 * that option is on.
 */
package com.dallavan.weatherapp.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.dallavan.weatherapp.MainActivity;
import com.dallavan.weatherapp.activities.WLockScreenActivity;
import com.dallavan.weatherapp.data.LocationManager;
import com.dallavan.weatherapp.data.LocationStore;
import com.dallavan.weatherapp.fragments.WeatherFragment;
import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.dallavan.weatherapp.utils.AppSetup;
import com.dallavan.weatherapp.utils.DateTimeUtils;
import com.dallavan.weatherapp.utils.Logger;
import com.dallavan.weatherapp.utils.SettingsStore;
import com.dallavan.weatherapp.utils.WeatherUtils;
import com.dallavan.weatherapp.widgets.BaseWeatherWidget;
import com.weatherteam.weather.forecast.radar.widgets.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches weather from the server on one worker thread and hands it to the callback registered in
 * ServiceRegistry: "WeatherFragment_<tab>" for the pages, "WLockScreenActivity" for the lock
 * screen. Location 0 is the device's position. After it loads, the response is kept for the
 * widgets and the notification.
 */
public class WeatherService extends Service {
    private static final String TAG = "WeatherService";
    private static final String ACTION_REQUEST_LOC_UPDATE = "com.location.ACTION_REQUEST_LOC_UPDATE";
    private static final String ACTION_WEATHER_LOCK_SCREEN = "com.service.weather.ACTION_WEATHER_LOCK_SCREEN";
    /**
     * SettingsStore key for the raw JSON of the last tab-0 response; getLastWeather reads it for
     * the widgets and the notification.
     */
    private static final String KEY_LAST_WEATHER = "last_weather";
    private static final String CHANNEL_ID = "current_weather";
    /**
     * A fixed id, so every updateNotification call replaces or cancels the same notification.
     */
    private static final int NOTIFICATION_ID = 1001;
    /**
     * Prefix of page keys; loadWeather parses the tab number after it, so "WeatherFragment_2"
     * gives tab 2.
     */
    private static final String PAGE_KEY = WeatherFragment.class.getSimpleName() + "_";

    /**
     * Set by the lock screen: true when an incoming call closed it.
     */
    public static boolean lockScreenClosed;

    /**
     * Receives one fetch's results on the main thread: onLocationSelected, then the five data
     * methods in a fixed order, and onRefreshComplete after them in a later post. The data methods
     * carry the tab the request was made for.
     */
    public interface WeatherCallback {
        void onLocationSelected(ItemWeatherLocation location);

        void onLocationInfo(HashMap<String, String> info, int tab);

        void onCurrentWeather(HashMap<String, String> current, int tab);

        void onHourlyForecast(List<HashMap<String, String>> hourly, int tab);

        void onDailyForecast(List<HashMap<String, String>> daily, int tab);

        void onSunTimes(HashMap<String, String> sunTimes, int tab);

        // Called on the main thread.
        void onRefreshComplete(int tab);
    }

    public class LocalBinder extends Binder {
        public WeatherService getService() {
            return WeatherService.this;
        }
    }

    /**
     * Local binder; clients in the same process call getService on it to reach this instance
     * directly.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * A single thread, so fetches run one at a time in the order they were queued.
     */
    private ExecutorService executor;
    private Handler mainHandler;

    private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Does nothing unless the lock-screen option is on; the default is off.
            if (!SettingsStore.getInstance().getBoolean("EXTRA_OPTION_LOCK_SCREEN", false)) {
                return;
            }
            // A ringing call closed the lock screen: keep it away while the call goes on.
            if (lockScreenClosed && isInCall()) {
                return;
            }
            Intent lockIntent = new Intent(context, WLockScreenActivity.class);
            lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(lockIntent);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        AppSetup.init(this);
        executor = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
        // Screen-off broadcasts only reach receivers registered at runtime, so the receiver is
        // registered here and removed in onDestroy.
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenOffReceiver);
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart, matches neither action and only keeps the service
        // running.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_REQUEST_LOC_UPDATE.equals(action)) {
            // Location 0 takes the newest device fix first, so the page-0 fetch uses those
            // coordinates.
            refreshLocation();
            loadWeather(0);
        } else if (ACTION_WEATHER_LOCK_SCREEN.equals(action)) {
            int tab = intent.getIntExtra("tab_index", 0);
            ItemWeatherLocation location = intent.getParcelableExtra("ItemWeatherLocation");
            // For tab 0, a missing or unlocated parcel falls back to stored location 0. For other
            // tabs a null location reaches fetch, which skips the request and only signals
            // completion.
            if (tab == 0 && (location == null || !location.hasCoordinates())) {
                location = currentLocation();
            }
            fetch(location, WLockScreenActivity.class.getSimpleName(), tab);
        }
        // Asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    /**
     * Loads the given page, then every page key still waiting in ServiceRegistry. loadPage marks
     * its own key as fetched before this loop reads the list, so the requested page is not loaded
     * twice. Non-page keys such as the lock screen's are skipped.
     */
    public void loadWeather(int index) {
        loadPage(index);
        // Pages whose own request came before the service was bound load now.
        for (String key : ServiceRegistry.getInstance().getWaiting()) {
            if (key.startsWith(PAGE_KEY)) {
                // For example, the waiting key "WeatherFragment_3" loads tab 3; a suffix that is
                // not a number throws NumberFormatException here.
                loadPage(Integer.parseInt(key.substring(PAGE_KEY.length())));
            }
        }
    }

    private void loadPage(int index) {
        LocationStore store = LocationManager.getInstance().getLocationStore();
        // Page 0 resolves through currentLocation, which may first read a device fix; every other
        // page takes the saved entry at its index.
        ItemWeatherLocation location = index == 0 ? currentLocation() : store.getLocation(index);
        fetch(location, PAGE_KEY + index, index);
    }

    /**
     * Tab 0 always shows the stored current location, which may be newer than the page's copy.
     */
    public void requestWeather(ItemWeatherLocation location, int tab) {
        // For tab 0 the passed location is ignored in favour of the stored one, and any waiting
        // pages are loaded too.
        if (tab == 0) {
            loadWeather(0);
        } else {
            fetch(location, PAGE_KEY + tab, tab);
        }
    }

    /**
     * Same as loadWeather: loads the page at tab plus every waiting page.
     */
    public void requestCurrentWeather(int tab) {
        loadWeather(tab);
    }

    /**
     * Puts the newest last-known fix into location 0. Its name and time zone come from the server
     * with the next fetch.
     */
    public void refreshLocation() {
        android.location.LocationManager lm = (android.location.LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        // Asks the GPS, network and passive providers only for their last cached fix; no new fix
        // is requested.
        String[] providers = new String[]{android.location.LocationManager.GPS_PROVIDER,
                android.location.LocationManager.NETWORK_PROVIDER,
                android.location.LocationManager.PASSIVE_PROVIDER};
        for (String provider : providers) {
            try {
                Location fix = lm.getLastKnownLocation(provider);
                // Keeps the fix with the latest timestamp; for example, GPS at time 1000 and
                // network at 2000 picks the network fix.
                if (fix != null && (best == null || fix.getTime() > best.getTime())) {
                    best = fix;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                Logger.log(TAG, "no fix from " + provider + ": " + e.getMessage());
            }
        }
        if (best != null) {
            LocationStore store = LocationManager.getInstance().getLocationStore();
            ItemWeatherLocation current = store.getLocation(0);
            // Keeps the old name and time zone with the new coordinates until deliver replaces
            // them after the next tab-0 fetch.
            store.setCurrentLocation(new ItemWeatherLocation(current.getName(), best.getLatitude(),
                    best.getLongitude(), current.getTimeZone()));
        }
    }

    /**
     * Tries a device fix only while location 0 has none. The result can still have NaN
     * coordinates, and fetch then skips the request.
     */
    private ItemWeatherLocation currentLocation() {
        LocationStore store = LocationManager.getInstance().getLocationStore();
        if (!store.getLocation(0).hasCoordinates()) {
            refreshLocation();
        }
        return store.getLocation(0);
    }

    private void fetch(final ItemWeatherLocation location, final String key, final int tab) {
        // Marked on the caller's thread before the work is queued, so a loadWeather loop running
        // right after already sees this key as served.
        ServiceRegistry.getInstance().markFetched(key);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Without coordinates no request is made, but the completion below still fires so
                // the page can end its refresh.
                if (location != null && location.hasCoordinates()) {
                    try {
                        // Coordinates are appended in Java's default double text form; for
                        // example, 48.5 and 2.25 give "weather?lat=48.5&lon=2.25".
                        String url = WeatherUtils.getServerUrl() + "weather?lat=" + location.getLatitude()
                                + "&lon=" + location.getLongitude();
                        JSONObject json = new JSONObject(WeatherUtils.httpGet(url));
                        deliver(json, location, key, tab);
                    } catch (Exception e) {
                        Logger.log(TAG, "weather fetch failed: " + e);
                    }
                }
                final Runnable complete = new Runnable() {
                    @Override
                    public void run() {
                        // The callback is looked up when the completion runs, so a key
                        // unregistered in the meantime is skipped.
                        WeatherCallback callback = ServiceRegistry.getInstance().get(key);
                        if (callback != null) {
                            callback.onRefreshComplete(tab);
                        }
                    }
                };
                // Posted again from the main thread, so it comes after what the data callbacks
                // post there in turn: the pages show the data first, then the background follows it.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mainHandler.post(complete);
                    }
                });
            }
        });
    }

    /**
     * For location 0 the server's place name and time zone are stored, unless a newer fix has
     * replaced its coordinates meanwhile.
     */
    private void deliver(JSONObject json, ItemWeatherLocation location, final String key, final int tab) {
        if (tab == 0) {
            JSONObject place = json.optJSONObject("location");
            // Takes the server's place name and tz for the fetched coordinates; a response without
            // "location" throws here, and the fetch is logged as failed.
            location = new ItemWeatherLocation(place.optString("name"), location.getLatitude(),
                    location.getLongitude(), place.optString("tz"));
            LocationStore store = LocationManager.getInstance().getLocationStore();
            ItemWeatherLocation current = store.getLocation(0);
            // Exact equality on the doubles: if refreshLocation stored other coordinates during
            // the request, this older answer does not overwrite them.
            if (current.getLatitude() == location.getLatitude() && current.getLongitude() == location.getLongitude()) {
                store.setCurrentLocation(location);
            }
            // Only tab-0 responses are saved; the widgets and the notification both read this
            // saved copy.
            SettingsStore.getInstance().putString(KEY_LAST_WEATHER, json.toString());
            BaseWeatherWidget.updateAll(this);
            updateNotification(this);
        }
        final ItemWeatherLocation loaded = location;
        // All maps and lists are built on the worker thread, so the main-thread post below only
        // hands them over.
        final HashMap<String, String> info = locationInfoMap(json), current = currentMap(json), sun = sunMap(json);
        final List<HashMap<String, String>> hourly = hourlyList(json), daily = dailyList(json);
        // Delivered on the main thread: the lock screen shows the location's name at once.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                WeatherCallback callback = ServiceRegistry.getInstance().get(key);
                // With no callback under the key, for example after the page unregistered, the
                // data is dropped.
                if (callback == null) {
                    return;
                }
                // onLocationSelected gets the renamed copy for tab 0, so the name is shown before
                // the weather fields.
                callback.onLocationSelected(loaded);
                callback.onLocationInfo(info, tab);
                callback.onCurrentWeather(current, tab);
                callback.onHourlyForecast(hourly, tab);
                callback.onDailyForecast(daily, tab);
                callback.onSunTimes(sun, tab);
            }
        });
    }

    /**
     * Returns null when nothing is stored or the stored text does not parse as JSON.
     */
    public static JSONObject getLastWeather() {
        String json = SettingsStore.getInstance().getString(KEY_LAST_WEATHER, null);
        if (json == null) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    public static HashMap<String, String> currentMap(JSONObject json) {
        // A response without "current" throws NullPointerException below. Absent fields give 0
        // from optInt, NaN from optDouble and an empty string from optString.
        JSONObject current = json.optJSONObject("current");
        int tempC = current.optInt("temp_c");
        HashMap<String, String> map = new HashMap<>();
        map.put("icon_url", current.optString("icon"));
        // "temp_c" keeps raw Celsius for later conversion, while "tv_temp" holds the value already
        // converted by WeatherUtils.
        map.put("temp_c", String.valueOf(tempC));
        map.put("tv_temp", String.valueOf(WeatherUtils.convertTemperature(tempC)));
        map.put("tv_wind", WeatherUtils.formatSpeed(current.optDouble("wind_kph")) + " " + current.optString("wind_dir"));
        map.put("tv_weather_status", current.optString("condition"));
        map.put("tv_humidity", current.optInt("humidity") + "%");
        // Locale.US forces a dot as the decimal separator; for example, 2.0 becomes "2.0 mm".
        map.put("tv_precip", String.format(Locale.US, "%.1f mm", current.optDouble("precip_mm")));
        map.put("tv_wind_chill", WeatherUtils.formatTemp(current.optInt("feelslike_c")));
        map.put("tv_dew_point", WeatherUtils.formatTemp(current.optInt("dewpoint_c")));
        map.put("tv_pressure", current.optInt("pressure_mb") + " mb");
        return map;
    }

    public static HashMap<String, String> locationInfoMap(JSONObject json) {
        JSONObject place = json.optJSONObject("location");
        JSONObject today = json.optJSONObject("today");
        // The null fallback passes null to getDateTime when the place has no tz.
        String tz = place.optString("tz", null);
        String[] dateTime = DateTimeUtils.getDateTime(tz);
        HashMap<String, String> map = new HashMap<>();
        map.put("tz_long", tz);
        map.put("tv_location", place.optString("name"));
        map.put("tv_temp_max", WeatherUtils.formatTemp(today.optInt("max_c")));
        map.put("tv_temp_min", WeatherUtils.formatTemp(today.optInt("min_c")));
        // Element 0 of getDateTime's result is used as the date and element 1 as the time given to
        // formatClock.
        map.put("tv_time", WeatherUtils.formatClock(dateTime[1]));
        map.put("tv_date", dateTime[0]);
        return map;
    }

    public static HashMap<String, String> sunMap(JSONObject json) {
        JSONObject today = json.optJSONObject("today");
        HashMap<String, String> map = new HashMap<>();
        map.put("tv_sunrise", WeatherUtils.formatClock(today.optString("sunrise")));
        map.put("tv_sunset", WeatherUtils.formatClock(today.optString("sunset")));
        return map;
    }

    public static List<HashMap<String, String>> hourlyList(JSONObject json) {
        JSONArray hours = json.optJSONArray("hourly");
        List<HashMap<String, String>> list = new ArrayList<>();
        // A missing "hourly" array yields an empty list instead of failing.
        for (int i = 0; hours != null && i < hours.length(); i++) {
            JSONObject hour = hours.optJSONObject(i);
            HashMap<String, String> map = new HashMap<>();
            map.put("time", hour.optString("time"));
            // Temperatures stay in raw Celsius here; the callbacks' receivers convert them for
            // display.
            map.put("temp_c", String.valueOf(hour.optInt("temp_c")));
            map.put("condition", hour.optString("condition"));
            map.put("icon_url", hour.optString("icon"));
            list.add(map);
        }
        return list;
    }

    public static List<HashMap<String, String>> dailyList(JSONObject json) {
        JSONArray days = json.optJSONArray("daily");
        List<HashMap<String, String>> list = new ArrayList<>();
        // A missing "daily" array yields an empty list; the max and min values below stay in raw
        // Celsius.
        for (int i = 0; days != null && i < days.length(); i++) {
            JSONObject day = days.optJSONObject(i);
            HashMap<String, String> map = new HashMap<>();
            map.put("day", day.optString("day"));
            map.put("date", day.optString("date"));
            map.put("temp_max", String.valueOf(day.optInt("max_c")));
            map.put("temp_min", String.valueOf(day.optInt("min_c")));
            map.put("condition", day.optString("condition"));
            map.put("icon_url", day.optString("icon"));
            list.add(map);
        }
        return list;
    }

    /**
     * Posts the ongoing notification with location 0's current weather when the option is on and
     * weather is known; removes it otherwise.
     */
    public static void updateNotification(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        JSONObject json = getLastWeather();
        // Reads the setting and the saved JSON on every call, so the switch can call this right
        // after storing its new value.
        if (!SettingsStore.getInstance().getBoolean("EXTRA_OPTION_NOTIFICATION", false) || json == null) {
            nm.cancel(NOTIFICATION_ID);
            return;
        }
        // Channels exist from Android O onward; creating an existing channel id again only updates
        // its name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel_weather), NotificationManager.IMPORTANCE_LOW));
        }
        HashMap<String, String> current = currentMap(json);
        HashMap<String, String> info = locationInfoMap(json);
        Intent intent = new Intent(context, MainActivity.class);
        // FLAG_IMMUTABLE exists from API 23; later Android releases require a PendingIntent to
        // declare mutability.
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            piFlags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // tv_temp is already converted, so the appended unit comes from the same temperature
        // setting.
        String temp = current.get("tv_temp") + WeatherUtils.getTemperatureUnit();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(WeatherUtils.getIconResource(WeatherUtils.getIconName(current.get("icon_url"))))
                .setContentTitle(info.get("tv_location"))
                .setContentText(temp + "  " + current.get("tv_weather_status"))
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, piFlags))
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        // Posting under the same id replaces the previous notification. setOnlyAlertOnce makes
        // those repeats silent, and setOngoing keeps the user from swiping the notification away.
        nm.notify(NOTIFICATION_ID, builder.build());
    }

    private boolean isInCall() {
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Any mode other than normal, such as ringing or in a call, counts as a call.
        return audio.getMode() != AudioManager.MODE_NORMAL;
    }
}
