/*
 * Shows one of three screens in a single container, chosen by the launching intent's action
 * string: a widgets fragment, a feature-setting fragment, or a notification-setting fragment built
 * with newInstance(true). The two setting screens also recolor the status bar. Back presses go to
 * the hosted fragment when it is a BaseFragment, so that fragment decides what back does;
 * otherwise the activity's default back handling runs.
 */
package com.dallavan.weatherapp.activities;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.dallavan.weatherapp.fragments.BaseFragment;
import com.dallavan.weatherapp.fragments.FeatureSettingFragment;
import com.dallavan.weatherapp.fragments.NotificationSettingFragment;
import com.dallavan.weatherapp.fragments.WidgetsFragment;
import com.weatherteam.weather.forecast.radar.widgets.R;

/**
 * Hosts function related contents chosen by the intent action: widgets, feature setting and notification setting
 */

public class FunctionActivity extends AppCompatActivity {

    /**
     * These are the action strings a caller must set on the intent. The string switch in onCreate
     * compares with equals, so any other action leaves the container empty.
     */
    public static final String ACTION_WIDGET = "function_widget";
    public static final String ACTION_FEATURE_SETTING = "function_feature_setting";
    public static final String ACTION_NOTIFICATION_SETTING = "function_notification_setting";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_function);

        String action = getIntent().getAction();
        // A switch on a null string throws NullPointerException. A missing action therefore
        // returns early, and the layout shows no fragment.
        if (null == action) {
            return;
        }

        // display widgets fragment if action-widget was set on intent.
        switch (action) {
            case ACTION_WIDGET: {
                getSupportFragmentManager().beginTransaction().replace(R.id.container_view, new WidgetsFragment()).commit();
                break;
            }

            case ACTION_FEATURE_SETTING: {
                // Window.setStatusBarColor exists only from API 21 (Lollipop), so older devices
                // keep their default status bar color.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDarker));
                }

                getSupportFragmentManager().beginTransaction().replace(R.id.container_view, new FeatureSettingFragment()).commit();
                break;
            }

            case ACTION_NOTIFICATION_SETTING: {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDarker));
                }

                NotificationSettingFragment notificationSettingFragment = NotificationSettingFragment.newInstance(true);
                getSupportFragmentManager().beginTransaction().replace(R.id.container_view, notificationSettingFragment).commit();
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // With no matching action no fragment was added, so this is null, instanceof is false, and
        // the default back behaviour finishes the activity.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container_view);
        if (fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).handleBackPressed();
        } else {
            super.onBackPressed();
        }
    }
}
