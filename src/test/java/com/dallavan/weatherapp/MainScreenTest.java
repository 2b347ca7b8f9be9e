package com.dallavan.weatherapp;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dallavan.weatherapp.customviews.DailyChart;
import com.weatherteam.weather.forecast.radar.widgets.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTestBase {

    @Test
    public void startsAndShowsTheDeviceLocationsWeather() throws Exception {
        MainActivity activity = startMain().get();
        View screen = activity.getWindow().getDecorView();
        waitForText(screen, R.id.tv_temp);
        settle();
        drawScreen(screen);
        String temp = ((TextView) screen.findViewById(R.id.tv_temp)).getText().toString();
        Integer.parseInt(temp);
        assertFalse(((TextView) screen.findViewById(R.id.tv_wea_status)).getText().toString().isEmpty());
        assertEquals(24, ((RecyclerView) screen.findViewById(R.id.rv_weather_hourly)).getAdapter().getItemCount());
        assertEquals(7, ((RecyclerView) screen.findViewById(R.id.rv_dailyte)).getAdapter().getItemCount());
        assertTrue(((DailyChart) screen.findViewById(R.id.daily_chart)).getListIconCoords().size() > 0);
    }
}
