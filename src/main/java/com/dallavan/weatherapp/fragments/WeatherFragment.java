/*
 * Shows the weather for one location tab: the tab index and location come from the arguments
 * bundle, onViewCreated binds all views, and onResume calls refresh, which asks the activity's
 * WeatherService for data. The service answers through the WeatherCallback methods, and each one
 * posts its data to mHandler so the matching show* method fills the views on the thread that
 * created the fragment. Daily data rebuilds the DailyChart, whose onDrawn callback passes its
 * column geometry back to the daily adapter. Tab 0 also refreshes the device location, shows a
 * notification button and computes temperature warnings. onRefreshComplete stops the spinner and
 * sets the activity background from the icon URL cached for the visible page.
 */
package com.dallavan.weatherapp.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallavan.core.ads.NativeAdBuilder;
import com.dallavan.weatherapp.MainActivity;
import com.dallavan.weatherapp.activities.FunctionActivity;
import com.dallavan.weatherapp.adapters.DailyAdapter;
import com.dallavan.weatherapp.adapters.HourlyAdapter;
import com.dallavan.weatherapp.customviews.DailyChart;
import com.dallavan.weatherapp.models.ItemDaily;
import com.dallavan.weatherapp.models.ItemDailyColumn;
import com.dallavan.weatherapp.models.ItemHourly;
import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.dallavan.weatherapp.services.ServiceRegistry;
import com.dallavan.weatherapp.services.WeatherService;
import com.dallavan.weatherapp.utils.DataBinder;
import com.dallavan.weatherapp.utils.DateTimeUtils;
import com.dallavan.weatherapp.utils.IconCache;
import com.dallavan.weatherapp.utils.Logger;
import com.dallavan.weatherapp.utils.SettingsStore;
import com.dallavan.weatherapp.utils.WeatherUtils;
import com.google.firebase.crash.FirebaseCrash;
import com.weatherteam.weather.forecast.radar.widgets.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WeatherFragment extends BaseFragment implements DailyChart.OnDrawnListener, WeatherService.WeatherCallback {

    /**
     * Set from the "tz_long" entry in showLocationInfo and passed to DateTimeUtils in
     * updateDateTime; stays null until location info has arrived.
     */
    private String timeZone;
    private SettingsStore mSettings;
    /**
     * Celsius value parsed from "temp_c", set only on tab 0, and compared with the warning
     * thresholds in updateWarnings; it is 0 until the first current-weather callback.
     */
    private int currentTemp;

    /**
     * Read from the arguments in onViewCreated and sent with every weather request in loadWeather.
     */
    public ItemWeatherLocation mWeatherLocation = null;

    private static final String TAG = "WeatherFragment";
    private SwipeRefreshLayout swipeRefreshLayout;

    private TextView dateView;
    private TextView timeView;
    private TextView tempView;
    private TextView unitTempView;
    private TextView maxTempView;
    private TextView minTempView;
    private TextView windView;
    private TextView statusView;
    private TextView sunriseView, sunsetView;
    private TextView humidityView;
    private TextView precipView;
    private TextView windChillView;
    private TextView dewPointView;
    private TextView pressureView;
    private TextView moreHourlyView;
    private TextView moreDailyView;
    private ImageView weatherIconView;
    private ImageView detailIconView;

    private DailyChart dailyChart;

    private RecyclerView hourlyRecycler, dailyRecycler;
    private FrameLayout adContainer;

    private HourlyAdapter hourlyAdapter;
    private DailyAdapter dailyAdapter;
    private View warningLayout;
    private View coatView, highTempView, lowTempView;

    /**
     * Icon URL of the latest current weather, handed to the detail screens opened by the more
     * buttons.
     */
    public String iconUrl = null;

    /**
     * Created in onCreate, so it posts to the looper of the thread that creates the fragment;
     * every service callback goes through it before touching views.
     */
    private Handler mHandler = null;

    /**
     * The same list objects are handed to the adapters in initViews, so they are cleared and
     * refilled in place, never replaced.
     */
    private List<ItemDaily> dailyItems = null;
    private List<ItemHourly> hourlyItems = null;

    /**
     * Defaults to 0 when the argument is absent; index 0 gets the location refresh, the warnings
     * and the notification button.
     */
    private int tabIndex = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstance) {
        super.onCreate(savedInstance);
        mHandler = new Handler();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.content_weather, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSettings = SettingsStore.getInstance();
        // getArguments() must return a bundle here, otherwise these calls throw a
        // NullPointerException.
        tabIndex = getArguments().getInt("EXTRA_TAB_INDEX", tabIndex);
        mWeatherLocation = getArguments().getParcelable("EXTRA_TAB_ITEM_WEATHER_LOCATION");

        // Must run after the view exists, because initViews looks everything up through getView().
        initViews();
    }

    /**
     * Shows the spinner, registers this fragment and asks the activity's service for this tab's
     * location; any exception, including a failed MainActivity cast, is reported to crash
     * reporting and not rethrown.
     */
    private void loadWeather() {
        swipeRefreshLayout.setRefreshing(true);
        // The key is the class name plus the tab index, for example "WeatherFragment_2" for tab 2;
        // onDestroy unregisters with the same key, so both must be built the same way.
        ServiceRegistry.getInstance().register(this, WeatherFragment.class.getSimpleName() + "_" + tabIndex);
        try {
            ((MainActivity) activity).getWeatherService().requestWeather(mWeatherLocation, tabIndex);
        } catch (Exception rex) {
            FirebaseCrash.report(rex);
            rex.printStackTrace();
        }
    }

    public void initViews() {
        adContainer = getView().findViewById(R.id.fl_native_ad);

        warningLayout = getView().findViewById(R.id.ll_warning);
        coatView = getView().findViewById(R.id.need_coat);
        highTempView = getView().findViewById(R.id.high_temp_warning);
        lowTempView = getView().findViewById(R.id.low_temp_warning);

        dateView = getView().findViewById(R.id.tv_date);
        // The selected state is what lets a TextView with marquee ellipsizing scroll its text.
        dateView.setSelected(true);

        timeView = getView().findViewById(R.id.tv_time);
        timeView.setSelected(true);

        tempView = getView().findViewById(R.id.tv_temp);
        unitTempView = getView().findViewById(R.id.tv_unit_temp);
        maxTempView = getView().findViewById(R.id.tv_max_temp);
        minTempView = getView().findViewById(R.id.tv_min_temp);
        windView = getView().findViewById(R.id.tv_wind);
        windView.setSelected(true);
        weatherIconView = getView().findViewById(R.id.iv_weather_icon_weatherly);

        statusView = getView().findViewById(R.id.tv_wea_status);
        statusView.setSelected(true);
        detailIconView = getView().findViewById(R.id.iv_detail_weather_icon);
        humidityView = getView().findViewById(R.id.tv_humidity);
        precipView = getView().findViewById(R.id.tv_precipitation);
        windChillView = getView().findViewById(R.id.tv_wind_chill);
        sunriseView = getView().findViewById(R.id.tv_sunrise);
        dewPointView = getView().findViewById(R.id.tv_dew_point);
        pressureView = getView().findViewById(R.id.tv_pressure);
        sunsetView = getView().findViewById(R.id.tv_sunset);
        moreHourlyView = getView().findViewById(R.id.tv_more_hourly);
        moreDailyView = getView().findViewById(R.id.tv_more_daily);

        hourlyRecycler = getView().findViewById(R.id.rv_weather_hourly);
        // Turning off nested scrolling leaves scroll handling to the enclosing scroll container.
        hourlyRecycler.setNestedScrollingEnabled(false);
        dailyRecycler = getView().findViewById(R.id.rv_dailyte);
        dailyRecycler.setNestedScrollingEnabled(false);

        dailyChart = getView().findViewById(R.id.daily_chart);
        dailyChart.setListener(this);

        // The adapters keep references to these lists, which the show* methods later mutate in
        // place.
        hourlyItems = new ArrayList<>();
        hourlyAdapter = new HourlyAdapter(activity, hourlyItems);
        LinearLayoutManager hourlyLayoutManager
                = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        hourlyRecycler.setLayoutManager(hourlyLayoutManager);
        hourlyRecycler.setAdapter(hourlyAdapter);

        dailyItems = new ArrayList<>();
        dailyAdapter = new DailyAdapter(activity, dailyItems);
        LinearLayoutManager dailyLayoutManager
                = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        dailyRecycler.setLayoutManager(dailyLayoutManager);
        dailyRecycler.setAdapter(dailyAdapter);

        swipeRefreshLayout = getView().findViewById(R.id.container);
        swipeRefreshLayout.setColorSchemeResources(R.color.blue, R.color.green,
                R.color.orange, R.color.purple);
        // Tab 0 refreshes the device location before asking for current weather; other tabs run
        // loadWeather again for their stored location.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (tabIndex == 0) {
                    ((MainActivity) activity).getWeatherService().refreshLocation();
                    ((MainActivity) activity).getWeatherService().requestCurrentWeather(tabIndex);
                } else {
                    refresh();
                }
            }
        });

        // The notification button is only made visible and wired on tab 0; it opens
        // FunctionActivity with the action "function_widget".
        if (tabIndex == 0) {
            getView().findViewById(R.id.btn_select_notification).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_select_notification).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(requireActivity(), FunctionActivity.class);
                    intent.setAction("function_widget");
                    requireActivity().startActivity(intent);
                }
            });
        }

        // The native ad fills adContainer, which updateWarnings hides whenever a warning is shown.
        new NativeAdBuilder(getContext())
                .setContainer(adContainer)
                .setLayout(R.layout.layout_native_ad)
                .setAdUnitId(getString(R.string.admob_native_id))
                .build()
                .load();
    }

    /**
     * Builds one chart column per daily item from its min and max temperatures converted by
     * WeatherUtils.convertTemperature; a parse failure gives 0 for both ends. Then passes the
     * columns and the screen width to the chart, whose later onDrawn call updates the daily
     * adapter.
     */
    public void updateDailyChart() {
        ArrayList<ItemDailyColumn> itemDailyColumns = new ArrayList<>();
        int left = 0, right = 0;
        for (int i = 0; i < dailyItems.size(); i++) {
            ItemDaily dailyItem = dailyItems.get(i);
            try {
                left = WeatherUtils.convertTemperature(Integer.parseInt(dailyItem.getTempMin()));
                right = WeatherUtils.convertTemperature(Integer.parseInt(dailyItem
                        .getTempMax()));
            } catch (Exception e) {
                left = right = 0;
                e.printStackTrace();
            }
            // -999 marks a missing temperature
            if (left == -999) {
                // These checks run on the converted values. With min -999 and max 30 the column
                // becomes (i, 30, 30); with both -999 it becomes (i, 0, 0).
                if (right == -999) {
                    left = right = 0;
                } else {
                    left = right;
                }
            } else {
                if (right == -999) {
                    right = left;
                }
            }
            itemDailyColumns.add(new ItemDailyColumn(i, left, right, dailyItem
                    .getDay()));
        }

        // The chart is only updated while the fragment has a context; the width is the full
        // default display width in pixels.
        if (dailyChart != null && getContext() != null) {
            Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            int width = display.getWidth();
            dailyChart.setColumns(itemDailyColumns, width);
        }
    }

    /**
     * Each of the three warnings shows only on tab 0, when its switch is on (default true) and the
     * temperature meets its threshold: coat at or below 16, low at or below 0, high at or above 35
     * by default. With currentTemp 10 and default settings, only the coat warning shows, so the
     * warning layout is shown and the ad hidden.
     */
    public void updateWarnings() {
        // Check if enable all warning
        if (!WeatherUtils.isWarningEnabled()) {
            warningLayout.setVisibility(View.GONE);
            return;
        }

        // Coats warning
        if (tabIndex == 0 && mSettings.getBoolean("enable_coat", true)
                && currentTemp <= mSettings.getInt("value_coat_temp", 16)) {
            coatView.setVisibility(View.VISIBLE);
        } else {
            coatView.setVisibility(View.GONE);
        }

        // Low temperature warning
        if (tabIndex == 0 && mSettings.getBoolean("enable_low_temp", true)
                && currentTemp <= mSettings.getInt("value_low_temp", 0)) {
            lowTempView.setVisibility(View.VISIBLE);
        } else {
            lowTempView.setVisibility(View.GONE);
        }

        // High temperature warning
        if (tabIndex == 0 && mSettings.getBoolean("enable_high_temp", true)
                && currentTemp >= mSettings.getInt("value_high_temp", 35)) {
            highTempView.setVisibility(View.VISIBLE);
        } else {
            highTempView.setVisibility(View.GONE);
        }

        // The warning layout and the ad take turns: exactly one of them ends up visible.
        if (coatView.getVisibility() == View.GONE && highTempView.getVisibility() == View.GONE &&
                lowTempView.getVisibility() == View.GONE) {
            warningLayout.setVisibility(View.GONE);
            adContainer.setVisibility(View.VISIBLE);
        } else {
            warningLayout.setVisibility(View.VISIBLE);
            adContainer.setVisibility(View.GONE);
        }
    }

    public void refresh() {
        loadWeather();
    }

    public ItemWeatherLocation getWeatherLocation() {
        return mWeatherLocation;
    }

    public void setWeatherLocation(ItemWeatherLocation weatherLocation) {
        this.mWeatherLocation = weatherLocation;
    }

    @Override
    public void onDailyForecast(final List<HashMap<String, String>> daily, int idx) {
        // Posting moves the update onto the handler's thread, where views may be changed; the same
        // pattern is used by every callback below.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                showDailyForecast(daily);
            }
        });
    }

    /**
     * Wires the more button only while the fragment is added, but refreshes the list and chart
     * either way; the click handler keeps the daily list it was given and passes it to a new
     * DetailListFragment.
     */
    private void showDailyForecast(final List<HashMap<String, String>> daily) {
        if (isAdded()) {
            DataBinder.bindMoreButton(activity, moreDailyView, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null && getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).showFullScreenAd();
                    }
                    DetailListFragment fragment = new DetailListFragment();
                    fragment.setDailyData(daily);
                    Bundle bundle = new Bundle();
                    bundle.putInt("EXTRA_WEATHERLY_ID", 1994);
                    bundle.putString("EXTRA_WEATHER_ICON_URL", iconUrl);
                    fragment.setArguments(bundle);

                    WeatherUtils.showFragment(activity, fragment, DetailListFragment.class.getSimpleName());
                }
            });
        }
        dailyItems.clear();
        // DataBinder.toDailyItems converts the raw maps; updateDailyChart then reads the refilled
        // list.
        dailyItems.addAll(DataBinder.toDailyItems(daily));
        dailyAdapter.notifyDataSetChanged();
        updateDailyChart();
    }

    @Override
    public void onCurrentWeather(final HashMap<String, String> current, int idx) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                showCurrentWeather(current);
            }
        });
    }

    @Override
    public void onLocationInfo(final HashMap<String, String> info, int idx) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                showLocationInfo(info);
            }
        });
    }

    @Override
    public void onHourlyForecast(final List<HashMap<String, String>> hourly, int idx) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                showHourlyForecast(hourly);
            }
        });
    }

    @Override
    public void onSunTimes(final HashMap<String, String> values, int idx) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                showSunTimes(values);
            }
        });
    }

    private void showCurrentWeather(HashMap<String, String> current) {
        HashMap<String, TextView> views = new HashMap<>();
        // The keys and views are given as parallel arrays, so a new field must be added at the
        // same position in both.
        views.putAll(DataBinder.mapViews(views,
                new String[]{"tv_temp",
                        "tv_wind",
                        "tv_weather_status",
                        "tv_humidity",
                        "tv_precip",
                        "tv_wind_chill",
                        "tv_dew_point",
                        "tv_pressure"},
                new TextView[]{
                        tempView,
                        windView,
                        statusView,
                        humidityView,
                        precipView,
                        windChillView,
                        dewPointView,
                        pressureView
                }));
        DataBinder.bindValues(views, current);
        WeatherUtils.setTemperatureUnit(unitTempView);
        this.iconUrl = current.get("icon_url");

        // Cached by tab index so updateBackgroundIcon can look up the icon of whichever page is
        // visible, not only this tab's.
        IconCache.iconUrls.put(tabIndex, current.get("icon_url"));
        WeatherUtils.loadWeatherIcon(activity, weatherIconView, current.get("icon_url"));
        WeatherUtils.loadWeatherIcon(activity, detailIconView, current.get("icon_url"));

        if (tabIndex == 0) {
            // Only tab 0 parses "temp_c"; a missing value or one that is not a whole number makes
            // parseInt throw.
            currentTemp = Integer.parseInt(current.get("temp_c"));
            updateWarnings();
        }
    }

    private void showSunTimes(HashMap<String, String> map) {
        HashMap<String, TextView> views = new HashMap<>();
        views.putAll(DataBinder.mapViews(views,
                new String[]{"tv_sunrise", "tv_sunset"},
                new TextView[]{
                        sunriseView, sunsetView
                }));
        DataBinder.bindValues(views, map);

    }

    private void showLocationInfo(HashMap<String, String> map) {
        HashMap<String, TextView> views = new HashMap<>();

        // Stored for updateDateTime before the views are bound.
        timeZone = map.get("tz_long");

        views.putAll(DataBinder.mapViews(views,
                new String[]{"tv_temp_max",
                        "tv_temp_min",
                        "tv_time",
                        "tv_date"},
                new TextView[]{
                        maxTempView,
                        minTempView,
                        timeView,
                        dateView
                }));
        DataBinder.bindValues(views, map);
    }

    private void showHourlyForecast(final List<HashMap<String, String>> hourly) {
        Logger.log("bgIconUrl3=" + iconUrl);
        if (isAdded()) {
            // Same flow as the daily button, but the detail fragment gets the hourly list and
            // DetailListFragment.ID_HOURLY.
            DataBinder.bindMoreButton(activity, moreHourlyView, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null && getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).showFullScreenAd();
                    }

                    DetailListFragment fragment = new DetailListFragment();
                    fragment.setHourlyData(hourly);
                    Bundle bundle = new Bundle();
                    bundle.putInt("EXTRA_WEATHERLY_ID", DetailListFragment.ID_HOURLY);
                    bundle.putString("EXTRA_WEATHER_ICON_URL", iconUrl);
                    fragment.setArguments(bundle);

                    WeatherUtils.showFragment(activity, fragment, DetailListFragment.class.getSimpleName());
                }
            });
        }

        hourlyItems.clear();
        Logger.log("SIZE HOURLY=" + hourly.size());
        hourlyItems.addAll(DataBinder.toHourlyItems(hourly));
        hourlyAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRefreshComplete(int idx) {
        stopRefreshing();

        try {
            updateBackgroundIcon();
        } catch (Exception rex) {
            FirebaseCrash.report(rex);
            rex.printStackTrace();
        }
    }

    public void updateBackgroundIcon() {
        // Uses the activity's current page, not tabIndex, so whichever tab finishes refreshing
        // sets the background for the visible page; if tab 1 finishes while page 0 is shown, the
        // icon cached under 0 is used.
        int curPage = ((MainActivity) activity).getCurrentLocationIndex();
        Logger.log("curPage=" + curPage + "_mIdx=" + tabIndex);
        int backgroundId = WeatherUtils.getBackgroundResource(WeatherUtils
                .getIconName(IconCache.iconUrls
                        .get(curPage)));
        try {
            ImageView bgImg = ((MainActivity) activity).getBackgroundImage();
            // The old image is dropped and a collection requested before the new resource is
            // loaded.
            bgImg.setImageBitmap(null);
            Runtime.getRuntime().gc();
            bgImg.setImageResource(backgroundId);
        } catch (Exception rex) {
            rex.printStackTrace();
            FirebaseCrash.report(rex);
        }
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefreshLayout;
    }

    @Override
    public void onDestroy() {
        // Same key that loadWeather registered, so the registry no longer holds this fragment.
        ServiceRegistry.getInstance().unregister(WeatherFragment.class.getSimpleName() + "_" + tabIndex);
        super.onDestroy();
    }

    /**
     * The null check covers calls that arrive before initViews has run.
     */
    public void stopRefreshing() {
        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Weather is requested again on every resume, not only on first display.
        refresh();
    }

    /**
     * DateTimeUtils returns the date at index 0 and the time at index 1 for the stored time zone.
     * In 24-hour mode "14:05" becomes "14 : 05"; a time that splits into any other number of parts
     * leaves the time view unchanged.
     */
    public void updateDateTime() {
        String[] dateTime = DateTimeUtils.getDateTime(timeZone);
        if (WeatherUtils.config.use24Hour) {
            String[] splitHrs = dateTime[1].split(":");
            if (splitHrs.length == 2) {
                String setString = splitHrs[0] + " : " + splitHrs[1];
                timeView.setText(setString);
            }
        } else {
            timeView.setText(WeatherUtils.formatTime(dateTime[1]));
        }
        dateView.setText(dateTime[0]);
    }

    @Override
    public void onDrawn() {
        dailyAdapter.setDistance2Cols(dailyChart.getDistance2Cols());
        dailyAdapter.setListIconCoords(dailyChart.getListIconCoords());
        dailyAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLocationSelected(ItemWeatherLocation location) {

    }
}
