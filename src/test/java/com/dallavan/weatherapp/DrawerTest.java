/*
 * Robolectric tests of MainActivity's drawer and the pages it opens: the unit toggles, the warning
 * and notification settings shown in FunctionActivity, the store and share links, back handling,
 * and the reactions to connectivity and time-tick broadcasts. Each test first calls open. It
 * starts MainActivity, waits until the temperature has text and settles, and keeps the controller
 * and decor view in fields the helpers read. click idles the main looper and returns the next
 * started activity intent, so one call both acts and captures any navigation.
 */
package com.dallavan.weatherapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dallavan.weatherapp.activities.FunctionActivity;
import com.dallavan.weatherapp.widgets.WeatherWidget4x1;
import com.weatherteam.weather.forecast.radar.widgets.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest extends AppTestBase {
    /**
     * Assigned by open; every helper except text reads ui, so open must run first.
     */
    private ActivityController<MainActivity> main;
    private View ui;

    private MainActivity open() throws Exception {
        main = startMain();
        ui = main.get().getWindow().getDecorView();
        waitForText(ui, R.id.tv_temp);
        settle();
        return main.get();
    }

    /**
     * Emptying a view lets a later waitForText prove that fresh text arrived instead of seeing the
     * old value.
     */
    private void clear(int id) {
        ((TextView) ui.findViewById(id)).setText("");
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Returns null when the click started no activity; the intent is taken off the queue, so each
     * one is returned only once.
     */
    private Intent click(int id) {
        ui.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Builds FunctionActivity from the exact intent the drawer item started, so its extras pick
     * the page shown.
     */
    private FunctionActivity function(int navId) {
        return Robolectric.buildActivity(FunctionActivity.class, click(navId)).setup().get();
    }

    /**
     * Clicks each ImageButton directly inside the toolbar; this is how the test presses the bar's
     * back arrow.
     */
    private void barBack(FunctionActivity f) {
        ViewGroup bar = f.findViewById(R.id.toolbar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) bar.getChildAt(i).performClick();
        }
    }

    /**
     * Advances 20 × 50 ms = one second of looper time, drawing after each step, so the drawer's
     * animation can finish.
     */
    private void slide() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawScreen(ui);
        }
    }

    @Test
    public void unitTogglesReloadPagesAndWidgets() throws Exception {
        open();
        AppWidgetManager w = AppWidgetManager.getInstance(app);
        // The widget exists before the toggles, so the later redraw has a widget to update.
        int widget = shadowOf(w).createWidget(WeatherWidget4x1.class, R.layout.weather_widget_4x1);
        click(R.id.toggle_temperature);
        click(R.id.toggle_distance);
        click(R.id.toggle_time);
        // After one press each, temperature shows °F, wind shows mph and the clock shows a 12-hour
        // time ending in AM or PM.
        waitForText(ui, R.id.tv_temp);
        assertEquals("°F", text(ui, R.id.tv_unit_temp));
        assertTrue(text(ui, R.id.tv_wind).contains(" mph"));
        assertTrue(text(ui, R.id.tv_time).endsWith("M"));
        server.stop(); // so only the toggle redraws the widget
        click(R.id.toggle_temperature);
        // A second temperature press flips back to Celsius.
        assertTrue(text(shadowOf(w).getViewFor(widget), R.id.widget_temp).endsWith("°C"));
    }

    @Test
    public void featureSettingsDriveTheWarnings() throws Exception {
        open();
        FunctionActivity f = function(R.id.nav_prepare);
        View coat = f.findViewById(R.id.row_coat);
        // The coat row starts at the threshold shown as 16°.
        assertEquals("16°", text(coat, R.id.tv_warning_value));
        ((SeekBar) coat.findViewById(R.id.seek_warning)).setProgress(90);
        barBack(f);
        assertTrue(f.isFinishing());
        // Pause and resume make MainActivity pick up the changed warning settings.
        main.pause().resume();
        settle();
        assertEquals(View.VISIBLE, ui.findViewById(R.id.need_coat).getVisibility());
        f = function(R.id.nav_prepare);
        f.findViewById(R.id.switch_enable_warning).performClick();
        // Exercises the system back path, after the first round used the toolbar arrow.
        f.onBackPressed();
        assertTrue(f.isFinishing());
        main.pause().resume();
        settle();
        assertEquals(View.GONE, ui.findViewById(R.id.ll_warning).getVisibility());
    }

    @Test
    public void notificationSwitchPostsAndRemoves() throws Exception {
        MainActivity a = open();
        FunctionActivity f = function(R.id.nav_notification);
        NotificationManager n = app.getSystemService(NotificationManager.class);
        f.findViewById(R.id.switch_notification).performClick();
        // Turning the switch on posts exactly one notification right away.
        assertEquals(1, shadowOf(n).size());
        n.cancelAll();
        // With notifications cancelled, a weather load must post one again; the following checks
        // compare it with the main screen.
        a.getWeatherService().loadWeather(0);
        settle();
        Notification note = shadowOf(n).getAllNotifications().get(0);
        assertEquals(text(ui, R.id.tv_location_name), shadowOf(note).getContentTitle());
        // Content text is the temperature, °C, two spaces, then the condition.
        assertEquals(text(ui, R.id.tv_temp) + "°C  " + text(ui, R.id.tv_wea_status), shadowOf(note).getContentText());
        assertTrue((note.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        f.findViewById(R.id.switch_notification).performClick();
        assertEquals(0, shadowOf(n).size());
        barBack(f);
        assertTrue(f.isFinishing());
        View tab = function(R.id.nav_widget).findViewById(R.id.switch_notification);
        // When the same activity is opened from the widget item, its toolbar is hidden.
        assertEquals(View.GONE, ((View) tab.getParent()).findViewById(R.id.toolbar).getVisibility());
    }

    @Test
    public void drawerLinksReloadAndOpenPages() throws Exception {
        open();
        // Emptying the temperature first means the home item must trigger a reload for text to
        // return.
        clear(R.id.tv_temp);
        click(R.id.nav_home);
        waitForText(ui, R.id.tv_temp);
        // Store links are built from the package name; the remove-ads link adds ".pro" to it.
        String id = app.getPackageName(), store = "market://details?id=" + id;
        assertEquals(store, click(R.id.nav_rate).getDataString());
        assertEquals("market://search?q=pub:Weather%20Team", click(R.id.nav_more_apps).getDataString());
        assertEquals(store + ".pro", click(R.id.nav_remove_ads).getDataString());
        // The share action starts a chooser, which carries the send intent in EXTRA_INTENT.
        Intent share = click(R.id.nav_share).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=" + id));
    }

    @Test
    public void backClosesDrawerThenAsksToExit() throws Exception {
        MainActivity a = open();
        click(R.id.btn_menu);
        slide();
        // With the drawer open, the first back press only closes it, so no AlertDialog may appear.
        a.onBackPressed();
        slide();
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // A second back press asks to exit, and the positive button finishes the activity.
        a.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void networkChangeReloadsAndTickUpdatesClock() throws Exception {
        open();
        clear(R.id.tv_temp);
        // The connectivity broadcast both reloads the weather and shows the network_connected
        // toast.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitForText(ui, R.id.tv_temp);
        assertEquals(app.getString(R.string.network_connected), ShadowToast.getTextOfLatestToast());
        clear(R.id.tv_time);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        settle();
        // The tick rewrites the clock as two digits, a spaced colon, then two digits.
        assertTrue(text(ui, R.id.tv_time).matches("\\d\\d : \\d\\d"));
    }
}
