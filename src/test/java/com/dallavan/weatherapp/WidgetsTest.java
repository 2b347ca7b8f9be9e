/*
 * Robolectric tests of the home-screen widgets. The widget kinds are reached through
 * FunctionActivity opened with the "function_widget" action, where tapping a preview either asks
 * ShadowAppWidgetManager to pin that widget or, when pinning is unsupported, opens a four-step
 * WidgetGuideFragment over the picker. Widgets placed through the shadow manager are read back as
 * inflated views whose texts follow the weather MainActivity loads and its temperature unit
 * toggle. manager and widgets are rebuilt before each test; activity is set by openWidgets and
 * read by tapPreview and guide.
 */
package com.dallavan.weatherapp;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dallavan.weatherapp.activities.FunctionActivity;
import com.dallavan.weatherapp.fragments.WidgetGuideFragment;
import com.dallavan.weatherapp.widgets.*;
import com.weatherteam.weather.forecast.radar.widgets.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest extends AppTestBase {
    /**
     * KINDS, LAYOUTS and NAMES are parallel: index i holds the provider class, its layout and the
     * label the picker shows at position i, which tapPreview checks.
     */
    private static final Class[] KINDS = {WeatherWidget4x1.class, WeatherWidget4x2.class, WeatherWidgetHourly.class,
            WeatherWidgetDaily.class, WeatherWidget4x3.class, WeatherWidget4x4.class, WeatherWidgetBg1.class, WeatherWidgetBg2.class};
    private static final int[] LAYOUTS = {R.layout.weather_widget_4x1, R.layout.weather_widget_4x2,
            R.layout.weather_widget_hourly, R.layout.weather_widget_daily, R.layout.weather_widget_4x3,
            R.layout.weather_widget_4x4, R.layout.weather_widget_bg_1, R.layout.weather_widget_bg_2};
    private static final String[] NAMES = {"Weather 4x1", "Weather 4x2", "Hourly", "Daily", "Weather 4x3", "Weather 4x4",
            "Picture 4x1", "Picture 4x2"};

    private AppWidgetManager manager;
    private ShadowAppWidgetManager widgets;
    private FunctionActivity activity;

    @Before
    public void homeScreen() {
        widgets = shadowOf(manager = AppWidgetManager.getInstance(app));
    }

    /**
     * Advances the paused main looper by 100 ms and runs the tasks that fall due, such as the
     * layout after a scroll.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void openWidgets() {
        activity = Robolectric.buildActivity(FunctionActivity.class,
                new Intent(app, FunctionActivity.class).setAction("function_widget")).setup().get();
    }

    private void tapPreview(int position) {
        RecyclerView list = activity.findViewById(R.id.rv_widgets);
        // findViewHolderForAdapterPosition returns null for a position not laid out, so the list
        // is scrolled and the looper run first.
        list.scrollToPosition(position);
        idle();
        View item = list.findViewHolderForAdapterPosition(position).itemView;
        // Proves the position-to-kind mapping before the tap.
        assertEquals(NAMES[position], text(item, R.id.tv_widget_name));
        item.performClick();
        idle();
    }

    private View guide() {
        Fragment top = activity.getSupportFragmentManager().findFragmentById(R.id.container_view);
        // null when anything else is on top, so assertNull(guide()) means the picker is showing
        // again.
        return top instanceof WidgetGuideFragment ? top.getView() : null;
    }

    /**
     * Takes the toolbar's first child as its back arrow.
     */
    private static void pressToolbarBack(View root) {
        ((ViewGroup) root.findViewById(R.id.toolbar)).getChildAt(0).performClick();
        idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void menuAndFirstPageButtonOpenWidgetsScreenWhoseBackArrowCloses() throws Exception {
        MainActivity main = startMain().get();
        waitForText(main.getWindow().getDecorView(), R.id.tv_temp);
        for (int id : new int[]{R.id.nav_widget, R.id.btn_select_notification}) {
            main.findViewById(id).performClick();
            // getNextStartedActivity consumes the intent, so each click is checked on its own.
            assertEquals("function_widget", shadowOf(main).getNextStartedActivity().getAction());
        }
        openWidgets();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals("Widgets", tabs.getTabAt(0).getText());
        assertEquals("Notification", tabs.getTabAt(1).getText());
        pressToolbarBack(activity.getWindow().getDecorView());
        // On the picker itself, the back arrow finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tappingAPreviewAsksTheLauncherToPinThatWidget() {
        widgets.setRequestPinAppWidgetSupported(true);
        openWidgets();
        for (int i = 0; i < 8; i++) {
            tapPreview(i);
            // One id per kind: each tap pins exactly one widget of that provider.
            assertEquals(1, manager.getAppWidgetIds(new ComponentName(app, KINDS[i])).length);
        }
        assertNull(guide());
    }

    @Test
    public void withoutPinningTheGuideWalksFourStepsAndBackReturnsToPicker() {
        widgets.setRequestPinAppWidgetSupported(false);
        openWidgets();
        tapPreview(0);
        View guide = guide();
        ViewPager pager = guide.findViewById(R.id.view_pager);
        TextView next = guide.findViewById(R.id.btn_next);
        assertEquals(4, ((ViewGroup) guide.findViewById(R.id.indicator)).getChildCount());
        assertTrue(text(guide, R.id.text_view).startsWith("1."));
        for (int step = 0; step < 4; step++) {
            assertEquals(step, pager.getCurrentItem());
            // The button reads Next on steps 0 to 2 and Got it on the last; the fourth click
            // closes the guide.
            assertEquals(step < 3 ? "Next" : "Got it", next.getText().toString());
            next.performClick();
            idle();
        }
        assertNull(guide());

        tapPreview(1);
        // System back and the guide's own back arrow each return to the picker without finishing
        // the activity, unlike the arrow on the picker.
        activity.onBackPressed();
        idle();
        assertNull(guide());
        tapPreview(1);
        pressToolbarBack(guide());
        assertNull(guide());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void placedWidgetsShowLocationZerosWeatherAndFollowUnitChange() throws Exception {
        int early = widgets.createWidget(WeatherWidget4x4.class, R.layout.weather_widget_4x4);
        View view = widgets.getViewFor(early);
        // Before any weather has loaded, the widget shows this prompt.
        assertEquals("Open the app to load the weather", text(view, R.id.widget_location));
        MainActivity main = startMain().get();
        View screen = main.getWindow().getDecorView();
        waitForText(screen, R.id.tv_temp);
        settle();
        int celsius = Integer.parseInt(text(screen, R.id.tv_temp));
        assertEquals("Paris", text(view, R.id.widget_location));
        assertEquals(celsius + "\u00B0C", text(view, R.id.widget_temp));
        assertEquals(text(screen, R.id.tv_wea_status), text(view, R.id.widget_status));
        // Index 5 of the hourly and daily rows must be filled too.
        assertFalse(text(view, R.id.widget_hour_label_5).isEmpty());
        assertFalse(text(view, R.id.widget_day_temp_5).isEmpty());

        int[] ids = new int[8];
        for (int i = 0; i < 8; i++) {
            ids[i] = widgets.createWidget(KINDS[i], LAYOUTS[i]);
            // A widget placed after the load shows the place at once.
            assertEquals("Paris", text(widgets.getViewFor(ids[i]), R.id.widget_location));
        }
        // With the server stopped, the unit change can only redraw from weather already loaded.
        server.stop();
        main.findViewById(R.id.toggle_temperature).performClick();
        settle();
        for (int id : ids) {
            // For example 12°C gives 12 * 1.8 + 32 = 53.6, shown as 54°F.
            assertEquals(Math.round(celsius * 1.8f + 32) + "\u00B0F", text(widgets.getViewFor(id), R.id.widget_temp));
        }
    }
}
