/*
 * Robolectric tests of the lock screen. The main screen's switch gathers the overlay and then the
 * phone-state permission before storing EXTRA_OPTION_LOCK_SCREEN. A screen-off broadcast opens
 * WLockScreenActivity only while that option is on. The lock screen is an added window with two
 * weather pages, found through overlay by searching the window manager's views for one that holds
 * swipe_btn. The swipe button, a ringing call and in-call audio mode each close it or keep it from
 * showing.
 */
package com.dallavan.weatherapp;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallavan.weatherapp.activities.WLockScreenActivity;
import com.dallavan.weatherapp.customviews.DailyChart;
import com.dallavan.weatherapp.utils.SettingsStore;
import com.weatherteam.weather.forecast.radar.widgets.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest extends AppTestBase {

    private boolean option() {
        // Reads false when the option was never stored.
        return SettingsStore.getInstance().getBoolean("EXTRA_OPTION_LOCK_SCREEN", false);
    }

    /** The lock screen's overlay among the windows, or null. */
    private View overlay() {
        // Shadow.extract reaches Robolectric's window manager, which lists every view added as a
        // window.
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View v : wm.getViews()) {
            // Matching on swipe_btn means null once the overlay window is removed.
            if (v.findViewById(R.id.swipe_btn) != null) return v;
        }
        return null;
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private Intent screenOff() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when the broadcast started no activity.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void switchAsksForOverlayThenPhoneStateAndStoresTheOption() throws Exception {
        // Overlay drawing is refused first, so the switch must send the user to the overlay
        // settings screen.
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = startMain().get();
        View lockSwitch = activity.findViewById(R.id.switch_lockscreen);
        lockSwitch.performClick();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult overlay = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        // Allowed before the result arrives, so the activity's check after returning passes and it
        // moves on to phone state.
        ShadowSettings.setCanDrawOverlays(true);
        shadow.receiveResult(overlay.intent, Activity.RESULT_OK, null);
        settle();
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);
        // Nothing is stored while the phone-state permission is still pending.
        assertFalse(option());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The switch is checked and the option saved only after the last grant; the next click
        // turns both off.
        assertTrue(((Checkable) lockSwitch).isChecked());
        assertTrue(option());
        lockSwitch.performClick();
        assertFalse(option());
    }

    @Test
    public void screenOffStartsTheLockScreenOnlyWhenTheOptionIsOn() {
        // No option stored means screen off starts nothing.
        assertNull(screenOff());
        SettingsStore.getInstance().putBoolean("EXTRA_OPTION_LOCK_SCREEN", true);
        assertEquals(WLockScreenActivity.class.getName(), screenOff().getComponent().getClassName());
    }

    @Test
    public void showsLocationZerosWeatherOnBothPages() throws Exception {
        // Started directly rather than through screen off, so the option does not matter here.
        Robolectric.buildActivity(WLockScreenActivity.class).setup();
        View screen = overlay();
        waitForText(screen, R.id.tv_temp);
        settle();
        ViewPager pager = screen.findViewById(R.id.view_pager);
        // Each page is tagged with the PREFIX_LOCATION tag text plus its index.
        View now = pager.findViewWithTag("PREFIX_LOCATION0");
        View details = pager.findViewWithTag("PREFIX_LOCATION1");
        for (View page : new View[]{now, details}) {
            assertTrue(text(page, R.id.tv_time).matches("\\d\\d : \\d\\d"));
            assertFalse(text(page, R.id.tv_date).isEmpty());
        }
        assertEquals("Paris", text(now, R.id.tv_location));
        // parseInt throws unless the temperature is a plain integer, so this line is the
        // assertion.
        Integer.parseInt(text(now, R.id.tv_temp));
        assertNotNull(((ImageView) now.findViewById(R.id.iv_weather_icon)).getDrawable());
        for (int id : new int[]{R.id.tv_wea_status, R.id.tv_max_temp, R.id.tv_min_temp}) {
            assertFalse(text(now, id).isEmpty());
        }
        for (int id : new int[]{R.id.tv_humidity, R.id.tv_pressure, R.id.tv_sunrise, R.id.tv_sunset}) {
            assertFalse(text(details, id).isEmpty());
        }
        ImageView background = screen.findViewById(R.id.lockscreen_background_weather);
        // The background drawable must come from a resource whose name starts with ic_weather_.
        int bgRes = shadowOf(background.getDrawable()).getCreatedFromResId();
        assertTrue(app.getResources().getResourceEntryName(bgRes).startsWith("ic_weather_"));
        // The details page binds 24 hourly items and 7 daily items.
        assertEquals(24, ((RecyclerView) details.findViewById(R.id.rv_weather_hourly)).getAdapter().getItemCount());
        assertEquals(7, ((RecyclerView) details.findViewById(R.id.rv_dailyte)).getAdapter().getItemCount());
        pager.setCurrentItem(1, false);
        // Shows page two without animation and draws it, so DailyChart's onDraw fills its icon
        // coordinates.
        drawScreen(screen);
        assertTrue(((DailyChart) details.findViewById(R.id.daily_chart)).getListIconCoords().size() > 0);
        assertEquals(View.GONE, screen.findViewById(R.id.swipe_btn).getVisibility());
    }

    @Test
    public void swipeAndRingingCallCloseIt() {
        WLockScreenActivity lock = Robolectric.buildActivity(WLockScreenActivity.class).setup().get();
        // A swipe-button click removes the overlay window and finishes the activity.
        overlay().findViewById(R.id.swipe_btn).performClick();
        assertNull(overlay());
        assertTrue(lock.isFinishing());
        lock = Robolectric.buildActivity(WLockScreenActivity.class).setup().get();
        assertNotNull(overlay());
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertNull(overlay());
        assertTrue(lock.isFinishing());
        // Pressing power during the call does not bring it back over the call.
        SettingsStore.getInstance().putBoolean("EXTRA_OPTION_LOCK_SCREEN", true);
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_CALL);
        // The option is on here, so only the in-call audio mode can keep screen off from starting
        // the lock screen.
        assertNull(screenOff());
    }
}
