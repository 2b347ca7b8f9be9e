/*
 * Shows a full-screen overlay window above other apps, with a clock and the weather for the first
 * saved location on two swipeable pages. onCreate creates the handler, page map and call listener,
 * then adds the overlay, registers with ServiceRegistry and listens for minute ticks. onResume
 * starts WeatherService, and its results come back through the WeatherService.WeatherCallback
 * methods. The forecast callbacks post their work to the handler and bind data into the page
 * tagged "PREFIX_LOCATION0" (clock and current weather) or "PREFIX_LOCATION1" (details, hourly,
 * daily, sun times). finishLockScreen undoes the registrations and removes the window; it runs
 * when the swipe button activates, when no location is saved, or when a call rings.
 */
package com.dallavan.weatherapp.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallavan.weatherapp.adapters.DailyAdapter;
import com.dallavan.weatherapp.adapters.HourlyAdapter;
import com.dallavan.weatherapp.customviews.DailyChart;
import com.dallavan.weatherapp.utils.DataBinder;
import com.dallavan.weatherapp.utils.DateTimeUtils;
import com.dallavan.weatherapp.utils.Logger;
import com.dallavan.weatherapp.utils.WeatherUtils;
import com.dallavan.weatherapp.models.ItemDaily;
import com.dallavan.weatherapp.models.ItemDailyColumn;
import com.dallavan.weatherapp.models.ItemHourly;
import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.dallavan.weatherapp.services.ServiceRegistry;
import com.dallavan.weatherapp.services.WeatherService;
import com.ebanx.swipebtn.SwipeButton;
import com.google.firebase.crash.FirebaseCrash;
import com.viewpagerindicator.CirclePageIndicator;
import com.weatherteam.weather.forecast.radar.widgets.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WLockScreenActivity extends AppCompatActivity implements DailyChart.OnDrawnListener, WeatherService.WeatherCallback {
    private static final String LOG_TAG = "WLockScreenActivity";
    private WindowManager windowManager;
    private View lockScreenView;
    private WindowManager.LayoutParams windowParams;
    private ViewPager viewPager;
    private CirclePageIndicator pageIndicator;
    private LockScreenPagerAdapter pagerAdapter;
    private DailyChart dailyChart;
    private DailyAdapter dailyAdapter;
    private HourlyAdapter hourlyAdapter;

    TextView timeText;
    TextView dateText;
    TextView secondTimeText;
    TextView secondDateText;

    /**
     * Picks layout flags by API level. Level 21 and up gets only FLAG_LAYOUT_IN_SCREEN, below 14
     * gets only FLAG_FULLSCREEN, and 14 to 20 combines in-screen, fullscreen and hardware
     * acceleration.
     */
    public static int getWindowFlags(Context context) {
        if (Build.VERSION.SDK_INT >= 21) {
            return WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        } else if (Build.VERSION.SDK_INT < 14) {
            return WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            return WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Handler is created here on the main thread, so the callbacks' posted Runnables run
        // on that thread's looper and may touch views.
        handler = new Handler();
        // viewGroups must exist before the pager creates its pages, because instantiateItem stores
        // each page in it.
        viewGroups = new HashMap<>();
        callStateListener = new CallStateListener();
        // Uses the listener made on the line above; swapping the two lines would register a null
        // listener.
        registerCallStateListener();
        addLockWindow();
        // Registered under the simple class name, the same key that finishLockScreen unregisters.
        ServiceRegistry.getInstance().register(WLockScreenActivity.this, WLockScreenActivity.class.getSimpleName());
        // ACTION_TIME_TICK arrives once a minute and can only be received by a receiver registered
        // in code, like this one.
        registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }


    /**
     * Most of the constructor arguments are overwritten below. The format becomes OPAQUE, the type
     * is chosen per API level, and the flags are replaced by getWindowFlags, so the touch flags
     * given here are not part of the final parameters.
     */
    private void addLockWindow() {
        // Remove a lock view that was added before
        if (windowManager != null && lockScreenView != null) {
            // Removing the earlier view first keeps a second call from stacking two overlays.
            windowManager.removeView(lockScreenView);
            lockScreenView = null;
            windowManager = null;
        }
        windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        windowParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        // This application-context WindowManager is the one used for addView here and removeView
        // in finishLockScreen.
        windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // The activity's own window takes the parameters as they stand at this point, before the
        // changes below.
        getWindow().setAttributes(windowParams);
        windowParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.format = PixelFormat.OPAQUE;
        // API 26 and up must use TYPE_APPLICATION_OVERLAY for an overlay window; 21 to 25 use
        // TYPE_PHONE and older releases TYPE_SYSTEM_ERROR.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            windowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        } else {
            windowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }

        windowParams.flags = getWindowFlags(WLockScreenActivity.this);
        // The view has to be inflated before addView, because addView takes lockScreenView as it
        // is at that moment.
        initLockScreenView();
        windowManager.addView(lockScreenView, windowParams);
        // Reset on every show; finishLockScreen later sets it to its lockCall argument.
        WeatherService.lockScreenClosed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The clocks may be a minute or more out of date after a return to the foreground. Any
        // exception here is reported to FirebaseCrash instead of crashing the overlay.
        try {
            if (dateText != null) {
                updateClock(dateText, timeText);
                updateClock(secondDateText, secondTimeText);
            }
        } catch (Exception e) {
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
        loadWeather(false);
    }

    /**
     * Only the first saved location is used. With an empty list the overlay closes with lockCall
     * false.
     */
    private void loadWeather(boolean forceLoad) {
        List<ItemWeatherLocation> locations = WeatherUtils.getLocations();
        Logger.log(LOG_TAG, "ItemWeatherLocation size=" + locations.size());
        if (locations.size() > 0) {

            ItemWeatherLocation location = locations.get(0);
            startWeatherService(location, forceLoad);
        } else {
            finishLockScreen(false);
        }
    }

    /**
     * Starts WeatherService with the lock-screen action, tab index 0 and the location as an extra.
     * putExtra compiles only because ItemWeatherLocation is Parcelable or Serializable.
     */
    private void startWeatherService(ItemWeatherLocation location, boolean forceLoad) {
        Intent intent = new Intent(this, WeatherService.class);
        intent.setAction("com.service.weather.ACTION_WEATHER_LOCK_SCREEN");
        intent.putExtra("tab_index", 0);
        intent.putExtra("ItemWeatherLocation", location);
        startService(intent);
    }


    private Handler handler = null;
    /**
     * Maps a page tag such as "PREFIX_LOCATION1" to its page view. Only onDailyForecast reads it;
     * the other callbacks find pages with findViewWithTag.
     */
    private Map<String, ViewGroup> viewGroups = null;

    /**
     * Inflated with a null parent because the view is added straight to the WindowManager, not to
     * a layout.
     */
    private void initLockScreenView() {
        lockScreenView = LayoutInflater.from(this).inflate(R.layout.viewparent_lockscreen, null);
        SwipeButton swipeButton = lockScreenView.findViewById(R.id.swipe_btn);
        swipeButton.setOnStateChangeListener(new com.ebanx.swipebtn.OnStateChangeListener() {
            @Override
            public void onStateChange(boolean active) {
                // Activation of the swipe button closes the overlay as a normal close, with
                // lockCall false.
                if (active) {
                    finishLockScreen(false);
                }
            }
        });

        viewPager = lockScreenView.findViewById(R.id.view_pager);
        pageIndicator = lockScreenView.findViewById(R.id.circle_page_indicator);

        pagerAdapter = new LockScreenPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        pageIndicator.setViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int currentItem, float positionOffset, int positionOffsetPixels) {
                Logger.log(LOG_TAG, "onPageScrolled=" + currentItem);
            }

            @Override
            public void onPageSelected(int currentItem) {
                Logger.log(LOG_TAG, "onPageSelected=" + currentItem);
                // The swipe button shows on the clock page (0) and hides on the detail page (1).
                if (currentItem == 0) {
                    swipeButton.setVisibility(View.VISIBLE);
                } else if (currentItem == 1) {
                    swipeButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                Logger.log(LOG_TAG, "onPageScrollStateChanged=" + state);
            }
        });

    }

    /**
     * Both page layouts have tv_time and tv_date views. Page 0 fills the first pair of fields and
     * any other index fills the second pair.
     */
    private void bindPageViews(ViewGroup viewGroup, int pageIndex) {
        if (pageIndex == 0) {
            timeText = viewGroup.findViewById(R.id.tv_time);
            dateText = viewGroup.findViewById(R.id.tv_date);
            // A TextView scrolls a marquee only while selected, so this matters if the layout
            // ellipsizes the date as a marquee.
            dateText.setSelected(true);
            updateClock(dateText, timeText);
        } else {
            secondTimeText = viewGroup.findViewById(R.id.tv_time);
            secondDateText = viewGroup.findViewById(R.id.tv_date);
            secondDateText.setSelected(true);
            updateClock(secondDateText, secondTimeText);
        }
    }

    /**
     * Each tick updates every page that has been created; each pair is null-checked on its own
     * because pages are created lazily.
     */
    BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // compareTo returning 0 means the action string equals ACTION_TIME_TICK.
            if (intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0) {
                try {
                    if (dateText != null) {
                        updateClock(dateText, timeText);
                    }
                    if (secondDateText != null) {
                        updateClock(secondDateText, secondTimeText);
                    }
                } catch (Exception e) {
                    FirebaseCrash.report(e);
                    e.printStackTrace();
                }
            }

        }
    };

    /**
     * In 12-hour mode the raw time goes through WeatherUtils.formatTime. In 24-hour mode it is
     * split on ":" and rebuilt with spaces only when there are exactly two parts, so "14:05"
     * becomes "14 : 05". A value like "14:05:30" has three parts and leaves the time text as it
     * was.
     */
    private void updateClock(TextView dateTxt, TextView timeTxt) {
        String timeNow = DateTimeUtils.getCurrentTime();
        String dateNow = DateTimeUtils.getCurrentDate();
        Logger.log(LOG_TAG, "timeNow=" + timeNow);
        Logger.log(LOG_TAG, "dateNow=" + dateNow);
        if (!WeatherUtils.config.use24Hour) {
            timeTxt.setText(WeatherUtils.formatTime(timeNow));
        } else {
            String[] timeArr = timeNow.split(":");
            if (timeArr.length == 2) {
                timeTxt.setText(timeArr[0] + " : " + timeArr[1]);
            }
        }
        dateTxt.setText(dateNow);
    }

    /**
     * Set in onCurrentWeather; finishLockScreen clears its bitmap before the window goes away.
     */
    private ImageView backgroundImage;

    /**
     * Frees resources in order: listener, tick receiver, registry entry, then the window. A second
     * call makes unregisterReceiver throw IllegalArgumentException for the receiver it already
     * dropped; the catch reports it and the steps after it are skipped.
     */
    public void finishLockScreen(boolean lockCall) {
        try {
            if (backgroundImage != null) {
                backgroundImage.setImageBitmap(null);
            }
            unregisterCallStateListener();
            unregisterReceiver(timeTickReceiver);
            ServiceRegistry.getInstance().unregister(WLockScreenActivity.class.getSimpleName());
            // The window is removed only while both references are set. Nulling them stops a later
            // call from removing the view twice.
            if (windowManager != null && lockScreenView != null) {
                windowManager.removeView(lockScreenView);
                lockScreenView = null;
                windowManager = null;
                if (!isFinishing())
                    finish();
                // Set only when a window was actually removed; true means an incoming call closed
                // the overlay.
                WeatherService.lockScreenClosed = lockCall;
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrash.report(e);
        }
    }


    /**
     * Backs DailyAdapter. showDaily clears and refills this same list so the adapter keeps its
     * reference.
     */
    private ArrayList<ItemDaily> dailyItems = new ArrayList<>();

    @Override
    public void onDailyForecast(final List<HashMap<String, String>> dailyInfo, int locationIndex) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup viewGroup = viewGroups.get("PREFIX_LOCATION1");
                pagerAdapter.showDaily(viewGroup, dailyInfo);
            }
        });
    }

    /**
     * Backs HourlyAdapter and is refilled in place by showHourly.
     */
    List<ItemHourly> hourlyItems = new ArrayList<>();

    @Override
    public void onHourlyForecast(final List<HashMap<String, String>> hourlyInfo, int locationIndex) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup viewGroup = viewPager.findViewWithTag("PREFIX_LOCATION1");
                pagerAdapter.showHourly(viewGroup, hourlyInfo);
            }
        });
    }

    @Override
    public void onCurrentWeather(final HashMap<String, String> currentInfo, int locationIndex) {

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    String iconUrl = currentInfo.get("icon_url");
                    String iconName = WeatherUtils.getIconName(iconUrl);
                    int drawableId = WeatherUtils.getIconResource(iconName);

                    backgroundImage = lockScreenView.findViewById(R.id.lockscreen_background_weather);
                    if (backgroundImage != null) {
                        backgroundImage.setImageResource(drawableId);
                    }

                } catch (Exception e) {
                    FirebaseCrash.report(e);
                    e.printStackTrace();
                }

                List<HashMap<String, String>> currentData = new ArrayList<>();
                currentData.add(currentInfo);
                ViewGroup viewGroup = viewPager.findViewWithTag("PREFIX_LOCATION1");
                // This is the only place dailyChart is assigned and given this activity as its
                // listener, so onDrawn and updateDailyColumns reach the chart only after current
                // weather has arrived once.
                dailyChart = viewGroup.findViewById(R.id.daily_chart);
                dailyChart.setListener(WLockScreenActivity.this);
                pagerAdapter.bindCurrentWeather(viewPager.findViewWithTag("PREFIX_LOCATION0"), currentData);
                pagerAdapter.bindDetailWeather(viewGroup, currentData);
            }
        });
    }


    @Override
    public void onSunTimes(final HashMap<String, String> sunInfo, int locationIndex) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<HashMap<String, String>> sunTimes = new ArrayList<>();
                sunTimes.add(sunInfo);
                ViewGroup viewGroup = viewPager.findViewWithTag("PREFIX_LOCATION1");
                pagerAdapter.bindSunTimes(viewGroup, sunTimes);
            }
        });
    }

    @Override
    public void onLocationInfo(final HashMap<String, String> weatherInfo, int locationIndex) {
        Logger.log(LOG_TAG, "onLoadWeatherInfoFinished at Lockscreen todaysize=" + weatherInfo.size());
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<HashMap<String, String>> todayData = new ArrayList<>();
                todayData.add(weatherInfo);
                ViewGroup viewGroup = viewPager.findViewWithTag("PREFIX_LOCATION0");
                pagerAdapter.bindTodayTemp(viewGroup, todayData);
                ViewGroup detailGroup = viewPager.findViewWithTag("PREFIX_LOCATION1");
                pagerAdapter.bindTempRange(detailGroup, todayData);
            }
        });
    }


    @Override
    public void onRefreshComplete(int locationIndex) {
        Logger.log(LOG_TAG, "onLoadWeatherInfoFinished at lock");
        pagerAdapter.stopRefreshing();
    }

    @Override
    public void onLocationSelected(ItemWeatherLocation location) {
        pagerAdapter.setLocationName(location.getName());
    }

    /**
     * Always reports two pages. Page 0 is the clock and current weather, page 1 the details with
     * hourly and daily lists.
     */
    class LockScreenPagerAdapter extends PagerAdapter {
        private Context context;
        private LayoutInflater inflater;
        private int pageCount = 2;

        public LockScreenPagerAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        private String locationName="-";

        public void setLocationName(String locationName) {
            this.locationName = locationName;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup collection, int position) {
            Logger.log(LOG_TAG, "position=" + position);
            View view;
            if (position == 0) {
                view = createCurrentPage(collection);
            } else {
                view = createDetailPage(collection);
            }
            bindPageViews((ViewGroup) view, position);
            view.setTag("PREFIX_LOCATION" + position);
            viewGroups.put("PREFIX_LOCATION" + position, (ViewGroup) view);
            collection.addView(view);
            return view;
        }

        /**
         * attachToRoot is false because instantiateItem adds the page to the container itself.
         */
        private View createCurrentPage(ViewGroup collection) {
            View layout = inflater.inflate(R.layout.view_lockscreen, collection, false);
            currentRefresh = setupSwipeRefresh(layout, currentRefresh);
            return layout;
        }

        /**
         * A recreated detail page gets new adapters over the same dailyItems and hourlyItems
         * lists, so rows loaded earlier appear again.
         */
        private View createDetailPage(ViewGroup collection) {
            View layout = inflater.inflate(R.layout.content_weather, collection, false);
            detailRefresh = setupSwipeRefresh(layout, detailRefresh);
            RecyclerView dailyRecyclerView = layout.findViewById(R.id.rv_dailyte);
            // Nested scrolling is off so the horizontal daily list does not take vertical drags
            // from its parent.
            dailyRecyclerView.setNestedScrollingEnabled(false);
            dailyAdapter = new DailyAdapter(context, dailyItems);
            dailyRecyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            dailyRecyclerView.setAdapter(dailyAdapter);

            RecyclerView rvHourlyWeather = layout.findViewById(R.id.rv_weather_hourly);
            hourlyAdapter = new HourlyAdapter(context, hourlyItems);
            rvHourlyWeather.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            rvHourlyWeather.setAdapter(hourlyAdapter);
            return layout;
        }

        /**
         * Kept so stopRefreshing can stop the spinners on both pages.
         */
        private SwipeRefreshLayout currentRefresh;
        private SwipeRefreshLayout detailRefresh;

        /**
         * A pull re-requests weather for the first location, and onRefreshComplete stops the spinner.
         * With no locations the spinner stops at once.
         */
        private SwipeRefreshLayout setupSwipeRefresh(View layout, SwipeRefreshLayout swipeRefreshLayout) {
            // The argument is replaced by the layout found here, so the caller must store the
            // return value, as createCurrentPage and createDetailPage do.
            swipeRefreshLayout = layout.findViewById(R.id.container);
            swipeRefreshLayout.setColorSchemeResources(R.color.blue, R.color.green, R.color.orange, R.color.purple);
            // A final copy is needed because the anonymous listener captures it.
            final SwipeRefreshLayout refreshLayout = swipeRefreshLayout;
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    List<ItemWeatherLocation> locations = WeatherUtils.getLocations();
                    Logger.log(LOG_TAG, "ItemWeatherLocation size=" + locations.size());
                    if (locations.size() > 0) {
                        ItemWeatherLocation location = locations.get(0);
                        startWeatherService(location, false);
                    } else {
                        WeatherUtils.stopRefreshing(refreshLayout);
                    }
                }
            });
            return swipeRefreshLayout;
        }

        /**
         * idArray and viewsArray are parallel, so entry 0 "tv_temp_max" goes with maxTemp and
         * entry 1 with minTemp. DataBinder then fills the views from the map entries.
         */
        private void bindTempRange(ViewGroup viewGroup, List<HashMap<String, String>> todayData) {
            HashMap<String, String> currentData = todayData.get(0);
            TextView maxTemp = viewGroup.findViewById(R.id.tv_max_temp);
            TextView minTemp = viewGroup.findViewById(R.id.tv_min_temp);
            HashMap<String, TextView> views = new HashMap<>();
            String[] idArray = new String[]{"tv_temp_max", "tv_temp_min"};
            TextView[] viewsArray = new TextView[]{maxTemp, minTemp};
            views.putAll(DataBinder.mapViews(views, idArray, viewsArray));
            DataBinder.bindValues(views, currentData);
        }

        /**
         * The location name shows "-" until onLocationSelected sets it.
         */
        private void bindTodayTemp(ViewGroup viewGroup, List<HashMap<String, String>> todayData) {
            HashMap<String, String> currentData = todayData.get(0);
            TextView maxTemp = viewGroup.findViewById(R.id.tv_max_temp);
            TextView minTemp = viewGroup.findViewById(R.id.tv_min_temp);
            TextView locationTxt = viewGroup.findViewById(R.id.tv_location);
            // Written before the temperatures, so the name updates even if binding the values
            // fails.
            locationTxt.setText(locationName);
            HashMap<String, TextView> views = new HashMap<>();
            String[] idArray = new String[]{"tv_temp_max", "tv_temp_min"};
            TextView[] viewsArray = new TextView[]{maxTemp, minTemp};
            views.putAll(DataBinder.mapViews(views, idArray, viewsArray));
            DataBinder.bindValues(views, currentData);
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view.equals(object);
        }

        /**
         * Eight keys match eight views by index. A key need not equal its view's id: status is
         * found as tv_wea_status but bound as "tv_weather_status". Both icons load from the same
         * icon_url.
         */
        public void bindDetailWeather(ViewGroup viewGroup, List<HashMap<String, String>> currentData) {
            HashMap<String, String> currentInfo = currentData.get(0);
            TextView humidity = viewGroup.findViewById(R.id.tv_humidity);
            TextView precipitation = viewGroup.findViewById(R.id.tv_precipitation);
            TextView windChill = viewGroup.findViewById(R.id.tv_wind_chill);
            TextView dewPoint = viewGroup.findViewById(R.id.tv_dew_point);
            TextView pressure = viewGroup.findViewById(R.id.tv_pressure);
            TextView temp = viewGroup.findViewById(R.id.tv_temp);
            TextView status = viewGroup.findViewById(R.id.tv_wea_status);
            TextView wind = viewGroup.findViewById(R.id.tv_wind);
            TextView tempUnit = viewGroup.findViewById(R.id.tv_unit_temp);

            ImageView weatherIcon = viewGroup.findViewById(R.id.iv_weather_icon_weatherly);
            ImageView detailIcon = viewGroup.findViewById(R.id.iv_detail_weather_icon);

            HashMap<String, TextView> views = new HashMap<>();
            String[] idArray = new String[]{"tv_temp", "tv_wind", "tv_weather_status",
                    "tv_humidity", "tv_precip", "tv_wind_chill", "tv_dew_point", "tv_pressure"};
            TextView[] viewsArray = new TextView[]{temp, wind, status, humidity, precipitation, windChill, dewPoint, pressure};
            views.putAll(DataBinder.mapViews(views, idArray, viewsArray));
            DataBinder.bindValues(views, currentInfo);
            WeatherUtils.setTemperatureUnit(tempUnit);
            WeatherUtils.loadWeatherIcon(context, weatherIcon, currentInfo.get("icon_url"));
            WeatherUtils.loadWeatherIcon(context, detailIcon, currentInfo.get("icon_url"));


        }

        /**
         * The order is sunrise then sunset in both arrays, which keeps each key paired with the
         * right view.
         */
        public void bindSunTimes(ViewGroup viewGroup, List<HashMap<String, String>> sunTimes) {
            HashMap<String, String> sunInfo = sunTimes.get(0);
            TextView sunset = viewGroup.findViewById(R.id.tv_sunset);
            TextView sunrise = viewGroup.findViewById(R.id.tv_sunrise);
            HashMap<String, TextView> views = new HashMap<>();
            String[] idArray = new String[]{"tv_sunrise", "tv_sunset"};
            TextView[] viewsArray = new TextView[]{sunrise, sunset};
            views.putAll(DataBinder.mapViews(views, idArray, viewsArray));
            DataBinder.bindValues(views, sunInfo);
        }

        /**
         * Hides the "more" link, replaces the hourly rows in the shared list and redraws the list.
         */
        public void showHourly(ViewGroup viewGroup, List<HashMap<String, String>> hourlyInfos) {
            TextView moreHourly = viewGroup.findViewById(R.id.tv_more_hourly);
            moreHourly.setVisibility(View.GONE);
            hourlyItems.clear();
            hourlyItems.addAll(DataBinder.toHourlyItems(hourlyInfos));
            hourlyAdapter.notifyDataSetChanged();
        }

        /**
         * The daily list is not notified here. After the chart draws the new columns, onDrawn
         * gives the adapter the column spacing and icon positions, then notifies it.
         */
        public void showDaily(ViewGroup viewGroup, List<HashMap<String, String>> dailyInfo) {
            TextView moreDaily = viewGroup.findViewById(R.id.tv_more_daily);
            moreDaily.setVisibility(View.GONE);
            dailyItems.clear();
            dailyItems.addAll(DataBinder.toDailyItems(dailyInfo));
            updateDailyColumns(dailyItems);
        }

        /**
         * Fills page 0. status and wind are selected so that long text can scroll if it is
         * marquee-ellipsized.
         */
        public void bindCurrentWeather(ViewGroup viewGroup, List<HashMap<String, String>> currentData) {
            HashMap<String, String> currentInfo = currentData.get(0);
            TextView temp = viewGroup.findViewById(R.id.tv_temp);
            TextView status = viewGroup.findViewById(R.id.tv_wea_status);
            status.setSelected(true);
            TextView wind = viewGroup.findViewById(R.id.tv_wind);
            wind.setSelected(true);
            ImageView weatherIcon = viewGroup.findViewById(R.id.iv_weather_icon);
            TextView tempUnit = viewGroup.findViewById(R.id.tv_unit_temp);
            HashMap<String, TextView> views = new HashMap<>();
            String[] idArray = new String[]{"tv_temp", "tv_wind", "tv_weather_status"};
            TextView[] viewsArray = new TextView[]{temp, wind, status};
            views.putAll(DataBinder.mapViews(views, idArray, viewsArray));
            DataBinder.bindValues(views, currentInfo);
            WeatherUtils.setTemperatureUnit(tempUnit);
            WeatherUtils.loadWeatherIcon(context, weatherIcon, currentInfo.get("icon_url"));
        }

        /**
         * Stops the spinners on both pages whatever started them.
         */
        public void stopRefreshing() {
            WeatherUtils.stopRefreshing(currentRefresh);
            WeatherUtils.stopRefreshing(detailRefresh);
        }
    }

    private CallStateListener callStateListener = null;

    /**
     * Asks TelephonyManager for call-state changes only; unregisterCallStateListener stops them
     * with LISTEN_NONE.
     */
    private void registerCallStateListener() {
        TelephonyManager tm = (TelephonyManager) this
                .getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    private void unregisterCallStateListener() {
        TelephonyManager tm = (TelephonyManager) this
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (callStateListener != null) {
            tm.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * Only RINGING acts: it closes the overlay with lockCall true, which leaves
     * WeatherService.lockScreenClosed true. IDLE and OFFHOOK are just logged.
     */
    private class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.d(LOG_TAG, "callstate CALL_STATE_IDLE 1");
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.d(LOG_TAG, "callstate CALL_STATE_OFFHOOK 1");
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    Log.d(LOG_TAG, "callstate CALL_STATE_RINGING 1");
                    finishLockScreen(true);
                    break;
            }
        }
    }

    @Override
    public void onDrawn() {
        if (dailyChart.getDistance2Cols() > 0) {
            dailyAdapter.setDistance2Cols(dailyChart.getDistance2Cols());
            dailyAdapter.setListIconCoords(dailyChart.getListIconCoords());
            dailyAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Builds one column per day in list order, with converted low and high values. If either
     * number fails to parse, both stay 0, since lo is reset in the catch and hi still holds 0.
     */
    public void updateDailyColumns(List<ItemDaily> weathers) {
        ArrayList<ItemDailyColumn> tmpColumns = new ArrayList<>();
        for (int i = 0; i < weathers.size(); i++) {
            ItemDaily weather = weathers.get(i);

            int lo = 0;
            int hi = 0;

            try {
                lo = Integer.parseInt(weather.getTempMin());
                lo = WeatherUtils.convertTemperature(lo);

                hi = Integer.parseInt(weather.getTempMax());
                hi = WeatherUtils.convertTemperature(hi);
            } catch (NumberFormatException e) {
                lo = 0;
            }

            // -999 marks a missing temperature
            if (lo == -999) {
                if (hi == -999) {
                    lo = 0;
                    hi = 0;
                } else {
                    lo = hi;
                }
            } else if (hi == -999) {
                hi = lo;
            }

            // The column position is the day's index in the list, so the first day is column 0.
            tmpColumns.add(new ItemDailyColumn(i /*column position*/,
                    lo, //low
                    hi, //high
                    weather.getDay()));

        }
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // The display width in pixels is passed with the columns to setColumns.
        int width = display.getWidth();


        // dailyChart is assigned only in onCurrentWeather. Until then the columns are built
        // but not handed to the chart.
        if (dailyChart != null && getApplicationContext() != null) {
            dailyChart.setColumns(tmpColumns, width);
        }
    }
}
