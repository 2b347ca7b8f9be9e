/*
 * Robolectric tests that run MainActivity against the base class's local weather server and check
 * the screen against that server's own JSON, fetched over HTTP by serverWeather, so expected
 * values follow the server's time-dependent model instead of fixed numbers. startAndWait starts
 * the activity, stores it in the activity field that later checks read, and returns the window's
 * decor view for the text and visibility checks. Settings are written through SettingsStore before
 * the activity starts, so the first render already uses them; the DailyChart test instead builds
 * that view alone and runs measure, layout and draw through draw.
 */
package com.dallavan.weatherapp;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallavan.weatherapp.customviews.DailyChart;
import com.dallavan.weatherapp.data.LocationStore;
import com.dallavan.weatherapp.fragments.DetailListFragment;
import com.dallavan.weatherapp.fragments.MainFragment;
import com.dallavan.weatherapp.models.ItemDailyColumn;
import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.dallavan.weatherapp.services.WeatherService;
import com.dallavan.weatherapp.utils.SettingsStore;
import com.dallavan.weatherapp.utils.WeatherUtils;
import com.weatherteam.weather.forecast.radar.widgets.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;

import weatherserver.WeatherServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTestBase {

    /**
     * Set by startAndWait and read afterwards by dailyMoreOpensTheDetailListAndBackLeavesIt; the
     * first test assigns it directly.
     */
    private MainActivity activity;

    private View startAndWait() throws Exception {
        activity = startMain().get();
        // The decor view covers the whole window, so findViewById on it also reaches views inside
        // fragments.
        View screen = activity.getWindow().getDecorView();
        waitForText(screen, R.id.tv_temp);
        settle();
        return screen;
    }

    private JSONObject serverWeather() throws Exception {
        // Asks for the base class's coordinates, the place expected on page 0.
        return serverWeather(LAT, LON);
    }

    private JSONObject serverWeather(double lat, double lon) throws Exception {
        // The coordinates enter the query as Double.toString gives them, e.g. lat=64.1466, and the
        // server answers for its nearest place in places.csv; an HTTP error status surfaces as an
        // IOException from openStream.
        try (InputStream in = new URL(server.getBaseUrl() + "weather?lat=" + lat + "&lon=" + lon).openStream()) {
            // The start-of-input delimiter makes the whole body a single token, so next() returns
            // all of it; an empty body would throw NoSuchElementException.
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    private String text(View screen, int id) {
        // Throws ClassCastException if the id is not a TextView and NullPointerException if it is
        // absent from the subtree.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void startsAndShowsTheDeviceLocationsWeather() throws Exception {
        // Saved before the activity starts, so the pager built at start holds a second page, whose
        // fragment is read at index 1 of the child fragment list below.
        new LocationStore().saveLocation(new ItemWeatherLocation("Reykjavik", 64.1466, -21.9426, "Atlantic/Reykjavik"));
        ActivityController<MainActivity> controller = startMainGrantingLocation();
        activity = controller.get();
        View screen = activity.getWindow().getDecorView();
        waitForText(screen, R.id.tv_temp);
        // Pages are child fragments of MainFragment, so a given page's view is reached through its
        // child fragment manager rather than through the first matching id on screen.
        MainFragment main = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
        View page1 = main.getChildFragmentManager().getFragments().get(1).getView();
        waitForText(page1, R.id.tv_temp);
        settle();
        // Drawn before the checks: the DailyChart test below finds icon coordinates only after a
        // draw, so the count of 7 relies on one.
        drawScreen(screen);
        assertEquals(String.valueOf(serverWeather(64.1466, -21.9426).getJSONObject("current").getInt("temp_c")),
                text(page1, R.id.tv_temp));
        JSONObject current = serverWeather().getJSONObject("current");
        ImageView background = screen.findViewById(R.id.img_bg_weather);
        assertEquals(backgroundOf(current), shadowOf(background.getDrawable()).getCreatedFromResId());
        // findViewById on the whole screen returns the first match in depth-first order, which
        // these checks take to be page 0, the device location.
        assertEquals(String.valueOf(current.getInt("temp_c")), text(screen, R.id.tv_temp));
        assertEquals("°C", text(screen, R.id.tv_unit_temp));
        assertEquals(current.getString("condition"), text(screen, R.id.tv_wea_status));
        assertEquals("Paris", text(screen, R.id.tv_location_name));
        // 24 and 7 match the server's 24 hourly and 7 daily entries; the chart gets one icon per
        // day.
        assertEquals(24, ((RecyclerView) screen.findViewById(R.id.rv_weather_hourly)).getAdapter().getItemCount());
        assertEquals(7, ((RecyclerView) screen.findViewById(R.id.rv_dailyte)).getAdapter().getItemCount());
        assertEquals(7, ((DailyChart) screen.findViewById(R.id.daily_chart)).getListIconCoords().size());

        // Back in the app somewhere under another sky: page 0 reloads alone, the background follows it.
        JSONObject moved = null;
        // Walks places.csv after its header line (name,country,lat,lon,tz) until a place whose
        // current icon maps to another background than page 0's; if none differs, nextLine throws
        // at the end of the file and the test fails.
        try (Scanner places = new Scanner(WeatherServer.class.getResourceAsStream("places.csv"), "UTF-8")) {
            places.nextLine();
            while (moved == null) {
                String[] place = places.nextLine().split(",");
                JSONObject there = serverWeather(Double.parseDouble(place[2]), Double.parseDouble(place[3])).getJSONObject("current");
                // Compared by background resource rather than by condition text, since the final
                // assertion is about the background.
                if (backgroundOf(there) != backgroundOf(current)) {
                    moved = there;
                    // Exact place coordinates bring that same place back from the server's
                    // nearest-place lookup, at distance zero.
                    setDeviceLocation(Double.parseDouble(place[2]), Double.parseDouble(place[3]));
                }
            }
        }
        // Pausing and resuming stands for returning to the app, where the device location set
        // above is meant to be read again.
        controller.pause().resume();
        waitForText(screen, R.id.tv_wea_status, moved.getString("condition"));
        settle();
        assertEquals(backgroundOf(moved), shadowOf(background.getDrawable()).getCreatedFromResId());
    }

    private int backgroundOf(JSONObject current) throws Exception {
        // The server's icon is a full URL such as base + "icons/rain.png"; it passes through
        // getIconName before being mapped to a drawable, the mapping the screen is expected to
        // share.
        return WeatherUtils.getBackgroundResource(WeatherUtils.getIconName(current.getString("icon")));
    }

    @Test
    public void showsFahrenheitMphAndTwelveHourClockWhenTheOptionsAreOff() throws Exception {
        SettingsStore settings = SettingsStore.getInstance();
        // false turns each option off, and all three are written before the activity starts.
        settings.putBoolean("EXTRA_OPTION_TEMPERATURE", false);
        settings.putBoolean("EXTRA_OPTION_DISTANCE", false);
        settings.putBoolean("EXTRA_OPTION_TIME_FORMAT", false);
        View screen = startAndWait();
        JSONObject current = serverWeather().getJSONObject("current");
        // Multiplies before dividing by 5.0: temp_c 12 gives 108 / 5.0 + 32 = 53.6, shown as 54.
        assertEquals(String.valueOf(Math.round(current.getInt("temp_c") * 9 / 5.0 + 32)), text(screen, R.id.tv_temp));
        assertEquals("°F", text(screen, R.id.tv_unit_temp));
        // Converts at 1.609344 km per mile and rounds to whole mph: 16.1 kph gives 10.004, so "10
        // mph NE".
        assertEquals(Math.round(current.getDouble("wind_kph") / 1.609344) + " mph " + current.getString("wind_dir"),
                text(screen, R.id.tv_wind));
        // The 12-hour format is checked only by shape, h:mm or hh:mm followed by AM, so sunrise
        // must fall before noon at this place.
        assertTrue(text(screen, R.id.tv_sunrise).matches("\\d{1,2}:\\d\\d AM"));
    }

    @Test
    public void warningsFollowTheirThresholdsAndTheMasterSwitch() throws Exception {
        int temp = serverWeather().getJSONObject("current").getInt("temp_c");
        SettingsStore settings = SettingsStore.getInstance();
        // Thresholds sit on the current temperature to pin the boundaries: with temp_c 12, coat at
        // 12 and high at 12 must show, low at 11 must not.
        settings.putInt("value_coat_temp", temp);
        settings.putInt("value_low_temp", temp - 1);
        settings.putInt("value_high_temp", temp);
        View screen = startAndWait();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.need_coat).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.low_temp_warning).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.high_temp_warning).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_warning).getVisibility());

        // With the master switch off, tapping home redraws the page and the whole warning block is
        // hidden although the thresholds still match.
        settings.putBoolean("enable_warning", false);
        screen.findViewById(R.id.nav_home).performClick();
        settle();
        assertEquals(View.GONE, screen.findViewById(R.id.ll_warning).getVisibility());
    }

    @Test
    public void refusedLocationPermissionShowsItCannotGetTheLocation() {
        // Both location permissions are denied up front, and the prompt's outcome is then fed in
        // by hand.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity activity = startMain().get();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // Two results, one per permission the activity is expected to request.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        ShadowActivity.IntentForResult settingsPage = shadow.getNextStartedActivityForResult();
        // 16 is the request code of the settings page the activity opens after the refusal.
        assertEquals(16, settingsPage.requestCode);
        // A cancelled return from that page leads to the toast checked next.
        shadow.receiveResult(settingsPage.intent, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.cannot_get_your_current_location), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dailyMoreOpensTheDetailListAndBackLeavesIt() throws Exception {
        View screen = startAndWait();
        // The daily list's "more" link replaces the main fragment in main_container.
        screen.findViewById(R.id.tv_more_daily).performClick();
        settle();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
        assertTrue(shown instanceof DetailListFragment);
        // Seven rows, one per day of the server's daily forecast.
        assertEquals(7, ((RecyclerView) shown.getView().findViewById(R.id.rv_detail_list)).getAdapter().getItemCount());
        activity.onBackPressed();
        settle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof MainFragment);
        // Back pops the detail list instead of closing the activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theLocationDialogsResultBeforeTheServiceConnectsStillAsksForALocation() {
        // Binding to WeatherService is made to fail, so the activity has no service connection
        // when the dialog's result arrives.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, WeatherService.class));
        MainActivity activity = startMain().get();
        // Delivered directly, as if the location dialog had been accepted.
        activity.onActivityResult(1125 /* REQUEST_CODE_LOCATION_RESOLUTION */, Activity.RESULT_OK, null);
        // Without a connection the request must still go out as a started service carrying this
        // action.
        assertEquals("com.location.ACTION_REQUEST_LOC_UPDATE", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void dailyChartScalesOddColumnsAndKeepsDrawing() {
        FrameLayout frame = new FrameLayout(app);
        // The frame becomes the content of a started Activity so the chart is attached to a
        // window, which the detach and reattach at the end rely on.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(frame);
        DailyChart chart = new DailyChart(app);
        frame.addView(chart);
        // A column with no low temperature, placed between two complete ones.
        ItemDailyColumn noLow = new ItemDailyColumn(1, DailyChart.NO_TEMP, 25, "Tue");
        ArrayList<ItemDailyColumn> columns = new ArrayList<>(Arrays.asList(
                new ItemDailyColumn(0, 10, 20, "Mon"), noLow, new ItemDailyColumn(2, 12, 18, "Wed")));
        chart.setColumns(columns, 1000);
        draw(chart);
        // x grows with column index.
        assertTrue(columns.get(1).getX() > columns.get(0).getX());
        // y grows downward, so Tuesday's high of 25, warmer than Monday's 20, sits higher with a
        // smaller y.
        assertTrue(noLow.getMaxY() < columns.get(0).getMaxY());
        // With no low, the low point is placed at the high's position.
        assertEquals(noLow.getMaxY(), noLow.getMinY());
        for (ItemDailyColumn column : columns) {
            // Every point lies inside the 600-pixel height, with the low at or below the high.
            assertTrue(column.getMinY() >= column.getMaxY() && column.getMinY() < 600 && column.getMaxY() > 0);
        }

        // null leaves the previous columns in place, so the next draw still yields 3 icons.
        chart.setColumns(null, 1000);
        draw(chart);
        assertEquals(3, chart.getListIconCoords().size());

        // Equal highs and lows of 5 give a zero temperature range, and each column still gets its
        // icon.
        chart.setColumns(new ArrayList<>(Arrays.asList(new ItemDailyColumn(0, 5, 5, "Mon"), new ItemDailyColumn(1, 5, 5, "Tue"))), 1000);
        draw(chart);
        assertEquals(2, chart.getListIconCoords().size());

        // Detaching and reattaching leaves no icon coordinates after the next draw.
        frame.removeView(chart);
        frame.addView(chart);
        draw(chart);
        assertEquals(0, chart.getListIconCoords().size());
    }

    private void draw(DailyChart chart) {
        // Measures, lays out and draws at exactly 1000 by 600 pixels, the pass a window would run,
        // so the chart computes its points without a real screen.
        chart.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 1000, 600);
        chart.draw(new Canvas(Bitmap.createBitmap(1000, 600, Bitmap.Config.ARGB_8888)));
    }
}
